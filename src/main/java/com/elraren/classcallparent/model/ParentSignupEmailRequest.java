/*
 * Email signup body holding phone, name, email and password fields, a verification session key,
 * required and marketing consent flags, and device and push fields.
 */
package com.elraren.classcallparent.model;

public class ParentSignupEmailRequest {

    public String phone;

    public String name;

    public String email;
    public String password;
    public String password_confirm;

    public String verify_session_key;

    // 약관(필수)
    public boolean terms_required_agreed;
    /**
     * The consent flags are primitive booleans, so each one is always written, as false unless
     * set.
     */
    public boolean privacy_required_agreed;
    public boolean sensitive_required_agreed;
    public boolean thirdparty_required_agreed;
    public boolean location_required_agreed;

    // 마케팅
    public boolean marketing_receive_agreed;
    public boolean marketing_data_agreed;

    // 단말/푸시
    public String fcm_token;
    public String device_model;
    public String device_platform;
    public String app_version;
}
