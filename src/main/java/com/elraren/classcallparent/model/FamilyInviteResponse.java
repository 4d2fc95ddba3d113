/*
 * One response shape carries the family group and the caller's role, member and invite lists,
 * extra-member counters, fields for a single invite, and counters for bulk changes. Fields left
 * unset stay at Java defaults: 0, false or null.
 */
package com.elraren.classcallparent.model;

import java.util.List;

public class FamilyInviteResponse {
    public boolean ok;
    public String error;
    public String message;

    public boolean has_family;
    public String my_role;
    public boolean can_create_invite;
    public long group_id;

    public List<Member> members;
    public List<Invite> invites;

    public int limit_extra_members;
    public int active_extra_members;

    /**
     * These single-invite fields sit at the top level, apart from the invites list.
     */
    public long invite_id;
    public String code;
    public String code_last4;
    public String relationship;
    public String relationship_label;
    public int expires_in_days;

    public int pending_invites;

    /**
     * These bulk-change counters read 0 both when the count is zero and when it is not sent.
     */
    public int copied_affiliations;
    public int affected;

    /**
     * Member holds its contact fields twice, once plain and once with a parent_ prefix, plus
     * display_name; nothing here chooses between them.
     */
    public static class Member {
        public long id;
        public long parent_user_id;
        public String name;
        public String email;
        public String phone;
        public String relationship;
        public String relationship_label;
        public String role;
        public String status;
        public String joined_at;
        public String parent_email;
        public String parent_phone;
        public String display_name;
    }

    /**
     * Invite keeps the invitee contact fields and the expiry as raw strings, with no parsing.
     */
    public static class Invite {
        public long id;
        public String status;
        public String code_last4;
        public String intended_relationship;
        public String intended_relationship_label;
        public String invite_memo;
        public String invitee_phone;
        public String invitee_email;
        public String invitee_display_name;
        public String created_at;
        public String expires_at;
    }
}
