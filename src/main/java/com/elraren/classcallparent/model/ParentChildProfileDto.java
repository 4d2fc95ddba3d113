/*
 * One child profile together with its academy affiliations and pending requests. Most keys are
 * snake_case through SerializedName, but three exit fields in AffiliationDto take camelCase as
 * primary with snake_case alternates, so both spellings fill them.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParentChildProfileDto {
    public int id;
    public String name;
    public String grade;
    @SerializedName("grade_label")
    public String gradeLabel;
    /**
     * school and school_name are both kept, as are grade and grade_label, and nothing here chooses
     * between them.
     */
    public String school;
    public String birthdate;
    public String gender;
    @SerializedName("school_name")
    public String schoolName;
    @SerializedName("profile_image_url")
    public String profileImageUrl;
    @SerializedName("created_at")
    public String createdAt;
    /**
     * This count is sent separately and is not derived from the size of the pendingRequests list.
     */
    @SerializedName("pending_request_count")
    public int pendingRequestCount;
    @SerializedName("pending_requests")
    public List<PendingRequestDto> pendingRequests;
    @SerializedName("affiliations")
    public List<AffiliationDto> affiliations;

    public static class AffiliationDto {
        public long id;
        @SerializedName("student_id")
        public int studentId;
        @SerializedName("tenant_id")
        public int tenantId;
        @SerializedName("tenant_name")
        public String tenantName;
        @SerializedName("academy_name")
        public String academyName;
        @SerializedName("academy_addr1")
        public String academyAddr1;
        @SerializedName("academy_addr2")
        public String academyAddr2;
        /**
         * Primitive int, so a missing class group reads as 0.
         */
        @SerializedName("class_group_id")
        public int classGroupId;
        @SerializedName("class_group_name")
        public String classGroupName;
        /**
         * isPrimary and both exit flags are ints rather than booleans, so the raw number is kept,
         * and 0 when absent.
         */
        @SerializedName("is_primary")
        public int isPrimary;
        /**
         * Written as parentExitRequested; a reply with parent_exit_requested also fills it.
         */
        @SerializedName(value = "parentExitRequested", alternate = {"parent_exit_requested"})
        public int parentExitRequested;
        @SerializedName(value = "academyExitRequested", alternate = {"academy_exit_requested"})
        public int academyExitRequested;
        @SerializedName(value = "exitRequestStatus", alternate = {"exit_request_status"})
        public String exitRequestStatus;
    }

    /**
     * Pending request timestamps and status stay raw strings.
     */
    public static class PendingRequestDto {
        public long id;
        @SerializedName("tenant_id")
        public int tenantId;
        @SerializedName("tenant_name")
        public String tenantName;
        @SerializedName("academy_name")
        public String academyName;
        @SerializedName("class_group_id")
        public int classGroupId;
        @SerializedName("class_group_name")
        public String classGroupName;
        @SerializedName("requested_at")
        public String requestedAt;
        public String status;
    }
}
