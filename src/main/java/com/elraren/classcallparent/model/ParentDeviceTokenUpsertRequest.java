/*
 * Device token body whose platform defaults to android and is_active to 1 when it is built with
 * the implicit constructor.
 */
package com.elraren.classcallparent.model;

public class ParentDeviceTokenUpsertRequest {
    public String fcm_token;
    public String device_id;
    public String platform = "android";
    public int is_active = 1;
    public String app_version;
    public String app_build;
    public String device_model;
}
