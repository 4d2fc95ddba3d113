/*
 * Weekly schedule response with one Item per weekday entry.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParentScheduleResponse {

    public boolean ok;

    public List<Item> items;

    public static class Item {
        public int weekday;
        /**
         * enabled is an int flag. durationMinutes is a primitive, so it reads as 0 when absent.
         */
        public int enabled;
        @SerializedName("start_time") public String startTime;
        @SerializedName("duration_minutes") public int durationMinutes;
    }
}
