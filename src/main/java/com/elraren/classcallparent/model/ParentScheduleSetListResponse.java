/*
 * List of named schedule sets. Each set has an effective date range and per-weekday DayItems
 * shaped like the weekly schedule items.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParentScheduleSetListResponse {
    public boolean ok;
    public List<Item> items;

    public static class DayItem {
        public int weekday;
        public int enabled;
        public @SerializedName("start_time") String startTime;
        public @SerializedName("duration_minutes") int durationMinutes;
    }

    public static class Item {
        public long id;
        public String title;
        /**
         * effective_from and effective_to are strings passed through without parsing. days stays
         * null if its key is absent.
         */
        public @SerializedName("effective_from") String effectiveFrom;
        public @SerializedName("effective_to") String effectiveTo;
        public List<DayItem> days;
    }
}
