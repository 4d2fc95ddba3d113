/*
 * Attendance detail for one date: the schedule window, check-in and check-out, study time, day
 * type, makeup flags and per-session entries. Snake_case keys are primary with camelCase
 * alternates, and sessions also accepts attendance_sessions and attendanceSessions.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParentAttendanceDayResponse {
    public boolean ok;
    public String error;
    public String date;
    public String status;
    @SerializedName(value = "scheduled_time", alternate = {"scheduledTime"})
    public String scheduledTime;
    @SerializedName(value = "scheduled_end_time", alternate = {"scheduledEndTime"})
    public String scheduledEndTime;
    @SerializedName(value = "checked_in_at", alternate = {"checkedInAt"})
    public String checkedInAt;
    @SerializedName(value = "checked_out_at", alternate = {"checkedOutAt"})
    public String checkedOutAt;
    /**
     * The boxed Integer and the Boolean below stay null when their keys are absent, so an unknown
     * study time or makeup state differs from 0 or false.
     */
    @SerializedName(value = "study_minutes", alternate = {"studyMinutes"})
    public Integer studyMinutes;
    @SerializedName(value = "day_type", alternate = {"dayType"})
    public String dayType;
    @SerializedName(value = "is_makeup", alternate = {"isMakeup"})
    public Boolean isMakeup;
    @SerializedName(value = "makeup_status", alternate = {"makeupStatus"})
    public String makeupStatus;
    /**
     * Unlike studyMinutes, this is a primitive int and reads 0 when missing.
     */
    @SerializedName(value = "session_count", alternate = {"sessionCount"})
    public int sessionCount;
    @SerializedName(value = "display_text", alternate = {"displayText"})
    public String displayText;
    @SerializedName(value = "sessions", alternate = {"attendance_sessions", "attendanceSessions"})
    public List<AttendanceSession> sessions;

    /**
     * This is a separate type from the home summary's session. It also carries study minutes and
     * duration minutes as nullable Integers.
     */
    public static class AttendanceSession {
        public int sequence;
        @SerializedName(value = "checked_in_at", alternate = {"checkedInAt"})
        public String checkedInAt;
        @SerializedName(value = "checked_out_at", alternate = {"checkedOutAt"})
        public String checkedOutAt;
        @SerializedName(value = "checked_in_time", alternate = {"checkedInTime"})
        public String checkedInTime;
        @SerializedName(value = "checked_out_time", alternate = {"checkedOutTime"})
        public String checkedOutTime;
        @SerializedName(value = "study_minutes", alternate = {"studyMinutes"})
        public Integer studyMinutes;
        /**
         * studyMinutes and durationMinutes are both kept as sent, and neither is computed here
         * from the check-in and check-out strings.
         */
        @SerializedName(value = "duration_minutes", alternate = {"durationMinutes"})
        public Integer durationMinutes;
        @SerializedName(value = "duration_text", alternate = {"durationText"})
        public String durationText;
        /**
         * A session without is_open reads as false, and a missing login_session_id reads as 0.
         */
        @SerializedName(value = "is_open", alternate = {"isOpen"})
        public boolean isOpen;
        @SerializedName(value = "classroom_id", alternate = {"classroomId"})
        public int classroomId;
        @SerializedName(value = "classroom_name", alternate = {"classroomName"})
        public String classroomName;
        @SerializedName(value = "display_text", alternate = {"displayText"})
        public String displayText;
        @SerializedName(value = "login_session_id", alternate = {"loginSessionId"})
        public long loginSessionId;
        public String status;
    }
}
