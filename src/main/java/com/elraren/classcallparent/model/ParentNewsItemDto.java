/*
 * One news entry with display text, kind, bucket, read state and the ids used to reach its target.
 * These are a notice id, a target route, a child and affiliation scope, and invoice and delivery
 * ids.
 */
package com.elraren.classcallparent.model;

public class ParentNewsItemDto {
    public long id;
    public String bucket;
    public String kind;
    public String title;
    public String body;
    public String created_at;
    public String kind_label;
    public String image_url;
    public String pay_url;
    public String event_at;
    public String delivery_type;
    public String link_url;
    /**
     * is_read and clicked are int flags, not booleans. Like the primitive ids, they read as 0 when
     * absent.
     */
    public int is_read;

    // deep-link/target
    public long notice_id;
    public long target_id;
    public String target_route;

    // scope
    public int child_profile_id;
    public long student_id;
    public long affiliation_id;

    // invoice deep link
    public long invoice_id;
    public long delivery_id;

    public int clicked;
}
