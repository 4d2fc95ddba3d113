/*
 * Response listing makeup requests for one month: a month label, its start and end dates, and one
 * RequestItem per request.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParentMakeupRequestListResponse {
    public boolean ok;

    @SerializedName("month")
    public String month;

    @SerializedName("month_start")
    public String monthStart;

    @SerializedName("month_end")
    public String monthEnd;

    /**
     * No default list is set, so this is null when the JSON has no items key.
     */
    public List<RequestItem> items;

    public static class RequestItem {
        @SerializedName("request_id")
        public long requestId;

        @SerializedName("status")
        public String status;

        @SerializedName("target_date")
        public String targetDate;

        @SerializedName("start_time")
        public String startTime;

        @SerializedName("end_time")
        public String endTime;

        /**
         * Boxed Integer, so a missing duration reads as null rather than 0.
         */
        @SerializedName("duration_minutes")
        public Integer durationMinutes;

        @SerializedName("window_title")
        public String windowTitle;

        @SerializedName("request_note")
        public String requestNote;

        @SerializedName("decision_note")
        public String decisionNote;

        /**
         * Primitive boolean, so a missing can_cancel reads as false.
         */
        @SerializedName("can_cancel")
        public boolean canCancel;
    }
}
