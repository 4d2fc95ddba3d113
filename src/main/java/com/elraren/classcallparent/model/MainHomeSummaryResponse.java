/*
 * Summary reply for one selected affiliation and child: today's attendance with per-visit
 * sessions, latest notices, pickup and message state, and feature switches. Gson's SerializedName
 * gives most keys a snake_case primary name and camelCase alternates, so replies in either
 * spelling fill the same field. When a reply holds more than one accepted spelling, Gson keeps the
 * value it reads last.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MainHomeSummaryResponse {
    public boolean ok;
    public String message;

    /**
     * These ids are primitives, so an absent key reads as 0 and cannot be told apart from an
     * explicit 0.
     */
    @SerializedName(value = "selected_affiliation_id", alternate = {"selectedAffiliationId"})
    public long selectedAffiliationId;
    @SerializedName(value = "child_profile_id", alternate = {"childProfileId"})
    public int childProfileId;

    /**
     * Affiliation has no annotation itself, so under Gson's default naming its key must be exactly
     * affiliation.
     */
    public Affiliation affiliation;

    @SerializedName(value = "today_attendance", alternate = {"todayAttendance"})
    public TodayAttendance todayAttendance;

    @SerializedName(value = "latest_notices", alternate = {"latestNotices"})
    public List<ParentNoticeDto> latestNotices;

    @SerializedName(value = "parent_message", alternate = {"parentMessage"})
    public ParentMessage parentMessage;

    /**
     * If the reply has no controls object, this field is null rather than a Controls holding
     * false.
     */
    public Controls controls;

    public static class Affiliation {
        public long id;
        @SerializedName(value = "tenant_id", alternate = {"tenantId"})
        public long tenantId;
        @SerializedName(value = "academy_name", alternate = {"academyName"})
        public String academyName;
        @SerializedName(value = "class_group_name", alternate = {"classGroupName"})
        public String classGroupName;
    }

    public static class TodayAttendance {
        public String status;
        @SerializedName(value = "display_text", alternate = {"displayText"})
        public String displayText;
        @SerializedName(value = "checked_in_at", alternate = {"checkedInAt"})
        public String checkedInAt;
        @SerializedName(value = "checked_out_at", alternate = {"checkedOutAt"})
        public String checkedOutAt;
        @SerializedName(value = "scheduled_time", alternate = {"scheduledTime"})
        public String scheduledTime;
        /**
         * Primitive boolean, so an absent key reads as false, the same as an explicit false.
         */
        @SerializedName(value = "can_send_absent", alternate = {"canSendAbsent"})
        public boolean canSendAbsent;
        /**
         * session_count arrives separately from the sessions list, and the two are not reconciled
         * here, so the count need not equal the list size.
         */
        @SerializedName(value = "session_count", alternate = {"sessionCount"})
        public int sessionCount;
        /**
         * Accepts three spellings; a reply that has only attendance_sessions still fills this
         * list.
         */
        @SerializedName(value = "sessions", alternate = {"attendance_sessions", "attendanceSessions"})
        public List<AttendanceSession> sessions;
    }

    /**
     * One check-in and check-out pair. Both the *_time and *_at forms are kept as separate
     * strings, and nothing here derives one from the other.
     */
    public static class AttendanceSession {
        public int sequence;
        @SerializedName(value = "checked_in_time", alternate = {"checkedInTime"})
        public String checkedInTime;
        @SerializedName(value = "checked_out_time", alternate = {"checkedOutTime"})
        public String checkedOutTime;
        @SerializedName(value = "checked_in_at", alternate = {"checkedInAt"})
        public String checkedInAt;
        @SerializedName(value = "checked_out_at", alternate = {"checkedOutAt"})
        public String checkedOutAt;
        @SerializedName(value = "duration_text", alternate = {"durationText"})
        public String durationText;
        /**
         * A session without is_open reads as false.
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

    public static class ParentMessage {
        @SerializedName(value = "quick_messages", alternate = {"quickMessages"})
        public List<String> quickMessages;
        @SerializedName(value = "blocked_reason", alternate = {"blockedReason"})
        public String blockedReason;
        /**
         * allowed and enabled are separate flags with no link in this class, and both default to
         * false.
         */
        public boolean allowed;
        public boolean enabled;
        @SerializedName(value = "helper_text", alternate = {"helperText"})
        public String helperText;
        @SerializedName(value = "pickup_request_id", alternate = {"pickupRequestId"})
        public long pickupRequestId;
        @SerializedName(value = "pickup_status", alternate = {"pickupStatus"})
        public String pickupStatus;
        @SerializedName(value = "pending_today", alternate = {"pendingToday"})
        public boolean pendingToday;
        @SerializedName(value = "pickup_confirmed_today", alternate = {"pickupConfirmedToday"})
        public boolean pickupConfirmedToday;
        @SerializedName(value = "sent_today", alternate = {"sentToday"})
        public boolean sentToday;
        /**
         * Six spellings are accepted. A reply carrying only sent_at still lands here, and if
         * several are present, the one read last wins.
         */
        @SerializedName(value = "pickup_sent_at", alternate = {"pickupSentAt", "last_sent_at", "lastSentAt", "sent_at", "sentAt"})
        public String pickupSentAt;
        @SerializedName(value = "pickup_confirmed_at", alternate = {"pickupConfirmedAt"})
        public String pickupConfirmedAt;
        @SerializedName(value = "last_pickup_message", alternate = {"lastPickupMessage"})
        public String lastPickupMessage;
        /**
         * Each of these three message fields accepts several key spellings; for example,
         * request_message alone fills sentRequestMessage.
         */
        @SerializedName(value = "sent_pickup_message", alternate = {"sentPickupMessage", "last_sent_message", "lastSentMessage"})
        public String sentPickupMessage;
        @SerializedName(value = "sent_request_message", alternate = {"sentRequestMessage", "request_message", "requestMessage"})
        public String sentRequestMessage;
        @SerializedName(value = "sent_student_message", alternate = {"sentStudentMessage", "student_message", "studentMessage"})
        public String sentStudentMessage;
    }

    /**
     * Holds a single switch, which reads false when absent_request_enabled is missing from a
     * present controls object.
     */
    public static class Controls {
        @SerializedName(value = "absent_request_enabled", alternate = {"absentRequestEnabled"})
        public boolean absentRequestEnabled;
    }
}
