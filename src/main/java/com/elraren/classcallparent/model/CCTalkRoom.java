/*
 * One chat room as listed for the user, with title fields, latest-message preview fields, a
 * fallback phone string and an unread counter.
 */
package com.elraren.classcallparent.model;

public class CCTalkRoom {
    public long id;
    public int tenant_id;
    public long owner_user_id;
    public long parent_user_id;
    public String status;
    public String title;
    public String subtitle;
    public String last_message;
    public String last_message_at;
    public String last_message_type;
    public String fallback_phone;
    public int unread_count;
}
