/*
 * Summarizes unread chat counts for one user: a total and a room count, plus a per-room breakdown.
 */
package com.elraren.classcallparent.model;

import java.util.List;

public class CCTalkUnreadSummaryResponse {
    public boolean ok;
    public String error;
    public int total_unread;
    public int room_count;
    public long user_id;
    public String user_type;
    public List<RoomUnread> rooms;

    /**
     * Per-room entry; unread_count is taken as given and is not recomputed here from the last-read
     * and last-message ids.
     */
    public static class RoomUnread {
        public long room_id;
        public int tenant_id;
        public String room_type;
        public int unread_count;
        public long parent_user_id;
        public long my_last_read_message_id;
        public long last_message_id;
        public String last_message_at;
    }
}
