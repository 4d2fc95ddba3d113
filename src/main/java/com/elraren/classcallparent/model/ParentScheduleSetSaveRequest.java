/*
 * Body for saving a schedule set for one child and affiliation: a title, an effective date range
 * and per-weekday days.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ParentScheduleSetSaveRequest {

    @SerializedName("child_profile_id") public int childProfileId;
    @SerializedName("affiliation_id") public long affiliationId;

    /**
     * Nullable Long. Under Gson defaults a null id is left out of the JSON.
     */
    public Long id;

    public String title;

    @SerializedName("effective_from")
    public String effectiveFrom;

    @SerializedName("effective_to")
    public String effectiveTo;

    /**
     * Starts as an empty list, so days is sent as an empty array even when none are added.
     */
    public List<DayItem> days = new ArrayList<>();

    public static class DayItem {
        public int weekday;
        public int enabled;
        public @SerializedName("start_time") String startTime;
        public @SerializedName("duration_minutes") int durationMinutes;
    }
}
