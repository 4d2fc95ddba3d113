/*
 * Body for saving one schedule override, with the same fields as
 * ParentScheduleOverrideListResponse.Item plus the child and affiliation.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

public class ParentScheduleOverrideSaveRequest {

    @SerializedName("child_profile_id")
    public int childProfileId;

    @SerializedName("affiliation_id")
    public long affiliationId;

    /**
     * Boxed Long, so it can be null, and Gson by default leaves null fields out. The primitive
     * child and affiliation ids are always written.
     */
    public Long id;

    @SerializedName("action_type")
    public String actionType;

    @SerializedName("target_date")
    public String targetDate;

    @SerializedName("start_time")
    public String startTime;

    @SerializedName("duration_minutes")
    public Integer durationMinutes;

    public String note;
}
