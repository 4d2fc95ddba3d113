/*
 * Body for cancelling one makeup request. The constructor sets all three ids, and under Gson's
 * default naming the snake_case field names are the JSON keys.
 */
package com.elraren.classcallparent.model;

public class ParentMakeupCancelRequest {
    public int child_profile_id;
    public long affiliation_id;
    public long request_id;

    public ParentMakeupCancelRequest(int child_profile_id, long affiliation_id, long request_id) {
        this.child_profile_id = child_profile_id;
        this.affiliation_id = affiliation_id;
        this.request_id = request_id;
    }
}
