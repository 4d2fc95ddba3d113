/*
 * Result of sending a one-time code, with purpose, expiry and retry wait in seconds; absent
 * counters read 0.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

public class ParentAuthSendOtpResponse {
    public boolean ok;
    public String error;
    public String message;
    public String purpose;
    @SerializedName("expires_in_sec")
    public int expiresInSec;
    @SerializedName("retry_after_sec")
    public int retryAfterSec;
}
