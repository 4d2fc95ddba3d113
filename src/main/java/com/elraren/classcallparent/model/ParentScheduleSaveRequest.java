/*
 * Body for saving a weekly schedule for one child and affiliation. Its Item fields match
 * ParentScheduleResponse.Item.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ParentScheduleSaveRequest {

    @SerializedName("child_profile_id")
    public int childProfileId;

    @SerializedName("affiliation_id")
    public long affiliationId;

    /**
     * Starts as an empty list, so with no entries added the body sends an empty array rather than
     * null.
     */
    public List<Item> items = new ArrayList<>();

    public static class Item {
        public int weekday;
        public int enabled;

        @SerializedName("start_time")
        public String startTime;

        @SerializedName("duration_minutes")
        public int durationMinutes;
    }
}
