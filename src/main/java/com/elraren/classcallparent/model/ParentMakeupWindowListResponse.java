/*
 * Response listing makeup windows for one month. It carries the same three credit counts as
 * ParentMakeupSummaryResponse and one WindowItem per entry. A WindowItem's rule_id and window_id
 * are the values that ParentMakeupRequestCreateRequest sends back.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParentMakeupWindowListResponse {
    public boolean ok;

    @SerializedName("month")
    public String month;

    @SerializedName("month_start")
    public String monthStart;

    @SerializedName("month_end")
    public String monthEnd;

    @SerializedName("absence_credit_count")
    public int absenceCreditCount;

    @SerializedName("used_credit_count")
    public int usedCreditCount;

    @SerializedName("available_credit_count")
    public int availableCreditCount;

    public List<WindowItem> items;

    /**
     * Most fields here are boxed, so any key missing from the JSON stays null. ruleId, windowId
     * and canRequest are primitives and read as 0 or false instead.
     */
    public static class WindowItem {
        @SerializedName("rule_id")
        public long ruleId;

        @SerializedName("window_id")
        public long windowId;

        @SerializedName("date")
        public String date;

        @SerializedName("weekday")
        public Integer weekday;

        @SerializedName("title")
        public String title;

        @SerializedName("start_time")
        public String startTime;

        @SerializedName("end_time")
        public String endTime;

        @SerializedName("duration_minutes")
        public Integer durationMinutes;

        /**
         * capacity, reserved_count and remaining_count each arrive as their own key. Nothing here
         * works out one from the others.
         */
        @SerializedName("capacity")
        public Integer capacity;

        @SerializedName("reserved_count")
        public Integer reservedCount;

        @SerializedName("remaining_count")
        public Integer remainingCount;

        /**
         * window_start_time and window_end_time are separate keys from start_time and end_time,
         * and both pairs are kept.
         */
        @SerializedName("window_start_time")
        public String windowStartTime;

        @SerializedName("window_end_time")
        public String windowEndTime;

        /**
         * Boxed Boolean, so null (key absent) stays distinct from an explicit false.
         */
        @SerializedName("time_selection_required")
        public Boolean timeSelectionRequired;

        @SerializedName("note")
        public String note;

        @SerializedName("can_request")
        public boolean canRequest;
    }
}
