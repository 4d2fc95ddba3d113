/*
 * Monthly makeup summary with credit counts (absence, used, available), the number of approved
 * upcoming and pending requests, the open slot count, a can-request flag and helper text.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

public class ParentMakeupSummaryResponse {
    public boolean ok;

    @SerializedName("month")
    public String month;

    @SerializedName("month_start")
    public String monthStart;

    @SerializedName("month_end")
    public String monthEnd;

    /**
     * Every count is a primitive int, so a key missing from the JSON reads as 0, the same as a
     * real zero.
     */
    @SerializedName("absence_credit_count")
    public int absenceCreditCount;

    @SerializedName("used_credit_count")
    public int usedCreditCount;

    @SerializedName("available_credit_count")
    public int availableCreditCount;

    @SerializedName("approved_upcoming_count")
    public int approvedUpcomingCount;

    @SerializedName("pending_request_count")
    public int pendingRequestCount;

    @SerializedName("can_request")
    public boolean canRequest;

    @SerializedName("open_slot_count")
    public int openSlotCount;

    @SerializedName("helper_text")
    public String helperText;
}
