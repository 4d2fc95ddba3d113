/*
 * Naver login body. The constructor sets only accessToken and the other four fields start null.
 * Having no @SerializedName, the camelCase names are the JSON keys.
 */
package com.elraren.classcallparent.model;

public class ParentNaverLoginRequest {
    public String accessToken;
    public String deviceModel;
    public String appVersion;
    public String devicePlatform;
    public String fcmToken;

    public ParentNaverLoginRequest(String accessToken) {
        this.accessToken = accessToken;
    }
}
