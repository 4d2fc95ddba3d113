/*
 * Body for creating a makeup request for one child and affiliation, tied to one window and rule,
 * with a target date, requested start and end times and a note. The constructor fills every field,
 * and @SerializedName maps each camelCase field to a snake_case JSON key. window_id and rule_id
 * are the same keys that ParentMakeupWindowListResponse.WindowItem carries.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

public class ParentMakeupRequestCreateRequest {
    @SerializedName("child_profile_id")
    public int childProfileId;

    @SerializedName("affiliation_id")
    public long affiliationId;

    @SerializedName("window_id")
    public long windowId;

    @SerializedName("rule_id")
    public long ruleId;

    /**
     * The date and both times are plain strings. Nothing here parses or checks them, so they must
     * already be in the form the server reads.
     */
    @SerializedName("target_date")
    public String targetDate;

    @SerializedName("requested_start_time")
    public String requestedStartTime;

    @SerializedName("requested_end_time")
    public String requestedEndTime;

    @SerializedName("request_note")
    public String requestNote;

    public ParentMakeupRequestCreateRequest(
            int childProfileId,
            long affiliationId,
            long windowId,
            long ruleId,
            String targetDate,
            String requestedStartTime,
            String requestedEndTime,
            String requestNote
    ) {
        this.childProfileId = childProfileId;
        this.affiliationId = affiliationId;
        this.windowId = windowId;
        this.ruleId = ruleId;
        this.targetDate = targetDate;
        this.requestedStartTime = requestedStartTime;
        this.requestedEndTime = requestedEndTime;
        this.requestNote = requestNote;
    }
}
