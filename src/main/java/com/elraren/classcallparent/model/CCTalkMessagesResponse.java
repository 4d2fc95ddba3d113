/*
 * Carries the messages of one room together with the room's state and a list of date strings. The
 * nested Room holds both sides' member status and last-read message ids.
 */
package com.elraren.classcallparent.model;

import java.util.List;

public class CCTalkMessagesResponse {
    public boolean ok;
    public Room room;
    public List<CCTalkMessage> messages;
    public List<String> message_dates;
    public String error;

    public static class Room {
        public long id;
        public int tenant_id;
        public long owner_user_id;
        public long parent_user_id;
        public String status;
        public String my_member_status;
        public String peer_member_status;
        /**
         * Last-read positions are stored as message ids, not timestamps.
         */
        public long my_last_read_message_id;
        public long peer_last_read_message_id;
        public String my_user_type;
        public String focused_date;
    }
}
