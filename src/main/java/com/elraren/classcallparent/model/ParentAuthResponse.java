/*
 * Authentication reply that can carry a session token with its expiry and parent info, or signup
 * data made of a flag, a session token and prefill values, plus any child profiles. Keys that
 * differ from the field names are mapped by SerializedName.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParentAuthResponse {
    public boolean ok;
    public String error;
    public String message;
    public String token;
    @SerializedName("expires_at")
    public String expiresAt;
    public ParentInfo parent;
    /**
     * Primitive boolean, so a reply without signup_required reads as false.
     */
    @SerializedName("signup_required")
    public boolean signupRequired;
    @SerializedName("signup_session_token")
    public String signupSessionToken;
    @SerializedName("signup_prefill")
    public SignupPrefill signupPrefill;
    /**
     * Null when child_profiles is absent, not an empty list.
     */
    @SerializedName("child_profiles")
    public List<ParentChildProfileDto> childProfiles;

    public static class ParentInfo {
        public int id;
        public String name;
        public String email;
        public String phone;
        @SerializedName("photo_url")
        public String photoUrl;
    }

    public static class SignupPrefill {
        public String provider;
        public String email;
        public String name;
        @SerializedName("photo_url")
        public String photoUrl;
    }
}
