/*
 * One month of attendance as a year-month string and a list of per-day items. Each key has one
 * fixed snake_case name with no alternates, so a camelCase key such as checkedInAt would leave its
 * field unset.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParentAttendanceMonthResponse {
    @SerializedName("ok")
    public boolean ok;

    @SerializedName("year_month")
    public String yearMonth;

    @SerializedName("days")
    public List<DayItem> days;

    public static class DayItem {
        @SerializedName("date")
        public String date;

        @SerializedName("status")
        public String status;

        @SerializedName("checked_in_at")
        public String checkedInAt;

        @SerializedName("checked_out_at")
        public String checkedOutAt;

        @SerializedName("scheduled_time")
        public String scheduledTime;

        @SerializedName("scheduled_end_time")
        public String scheduledEndTime;

        /**
         * These two boxed fields stay null when absent, which keeps an unknown value apart from 0
         * or false.
         */
        @SerializedName("study_minutes")
        public Integer studyMinutes;

        @SerializedName("day_type")
        public String dayType;

        @SerializedName("is_makeup")
        public Boolean isMakeup;

        @SerializedName("makeup_status")
        public String makeupStatus;

        /**
         * day_status is a separate key from status, and both are kept as sent.
         */
        @SerializedName("day_status")
        public String dayStatus;

        @SerializedName("schedule_source")
        public String scheduleSource;

        @SerializedName("affiliation_start_date")
        public String affiliationStartDate;
    }
}
