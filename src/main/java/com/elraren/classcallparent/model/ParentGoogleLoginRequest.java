/*
 * Sign-in body carrying a token under id_token, fixed by SerializedName. devicePlatform starts as
 * android, and the other device fields stay null until set.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

public class ParentGoogleLoginRequest {
    @SerializedName("id_token")
    public String idToken;
    @SerializedName("device_platform")
    public String devicePlatform = "android";
    /**
     * The token and version fields are written in snake_case.
     */
    @SerializedName("fcm_token")
    public String fcmToken;
    @SerializedName("app_version")
    public String appVersion;
    @SerializedName("device_model")
    public String deviceModel;

    public ParentGoogleLoginRequest(String idToken) {
        this.idToken = idToken;
    }
}
