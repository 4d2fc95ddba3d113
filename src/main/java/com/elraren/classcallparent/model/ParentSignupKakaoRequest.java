/*
 * Kakao signup body with the same fields as the Google signup request: session token, phone
 * verification, consent flags and device info.
 */
package com.elraren.classcallparent.model;

public class ParentSignupKakaoRequest {

    public String signup_session_token;

    public String phone;

    public String verify_session_key;

    /** 약관 동의 */
    public boolean terms_required_agreed;
    public boolean privacy_required_agreed;
    public boolean sensitive_required_agreed;
    public boolean thirdparty_required_agreed;

    /** 마케팅 */
    public boolean marketing_receive_agreed;
    public boolean marketing_data_agreed;
    public boolean location_required_agreed;

    /** Push 토큰/단말 */
    public String fcm_token;
    public String device_model;
    /**
     * Defaults to android, as in the Google request and unlike the Naver one.
     */
    public String device_platform = "android";
    public String app_version;
}
