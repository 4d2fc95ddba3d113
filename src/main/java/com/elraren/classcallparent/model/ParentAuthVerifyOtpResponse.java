/*
 * Verification result giving the verified phone and a verify session key, along with error and
 * message strings.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

public class ParentAuthVerifyOtpResponse {
    public boolean ok;
    public String error;
    public String message;
    public String purpose;
    @SerializedName("verified_phone")
    public String verifiedPhone;
    @SerializedName("verify_session_key")
    public String verifySessionKey;
}
