/*
 * Tuition notification open body, sending a notification id and a delivery id.
 */
package com.elraren.classcallparent.model;

public class ParentTuitionNotificationOpenRequest {
    public long notification_id;
    public long delivery_id;
}
