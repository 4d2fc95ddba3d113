/*
 * Login body whose constructor sets the credentials. The device fields stay null until assigned,
 * and the field names are already snake_case.
 */
package com.elraren.classcallparent.model;

public class ParentAuthLoginRequest {
    public String login;
    public String password;
    public String device_platform;
    public String fcm_token;
    public String app_version;
    public String device_model;

    public ParentAuthLoginRequest(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
