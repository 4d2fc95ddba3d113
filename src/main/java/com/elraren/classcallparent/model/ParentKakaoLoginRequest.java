/*
 * Sign-in body carrying a token under access_token, fixed by SerializedName. devicePlatform starts
 * as android, and the other device fields stay null until set.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

public class ParentKakaoLoginRequest {
    @SerializedName("access_token")
    public String accessToken;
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

    public ParentKakaoLoginRequest(String accessToken) {
        this.accessToken = accessToken;
    }
}
