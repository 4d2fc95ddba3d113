/*
 * Holds one chat message as a plain field bag, plus ui_-prefixed fields that carry display state
 * for the message list.
 */
package com.elraren.classcallparent.model;

public class CCTalkMessage {
    public long id;
    public long room_id;
    public int tenant_id;
    public String sender_type;
    public long sender_user_id;
    public String message_type;
    public String body;
    public String file_url;
    public String file_name;
    public String mime_type;
    public Long file_size;
    public String client_message_id;
    public String status;
    public String created_at;

    public boolean ui_virtual;
    public String ui_label;
    public String ui_virtual_type;
    public long ui_anchor_message_id;
    public String ui_date_key;

    /**
     * Returns true only for a non-null type starting with system_, so a null type counts as an
     * ordinary message instead of throwing.
     */
    public boolean isSystemMessage() {
        return message_type != null && message_type.startsWith("system_");
    }
}
