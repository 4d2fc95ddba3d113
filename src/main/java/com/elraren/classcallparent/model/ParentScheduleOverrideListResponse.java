/*
 * List of one-off schedule overrides. Each one has an action type, a target date, a start time, a
 * duration and a note.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParentScheduleOverrideListResponse {
    public boolean ok;
    public List<Item> items;

    public static class Item {
        public long id;

        @SerializedName("action_type")
        public String actionType;

        @SerializedName("target_date")
        public String targetDate;

        @SerializedName("start_time")
        public String startTime;

        /**
         * Boxed Integer, so an entry with no duration reads as null, not 0.
         */
        @SerializedName("duration_minutes")
        public Integer durationMinutes;

        public String note;
    }
}
