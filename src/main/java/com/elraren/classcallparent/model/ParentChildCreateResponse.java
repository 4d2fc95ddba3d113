/*
 * Create reply that wraps the resulting child profile under child_profile, with error and message
 * strings.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

public class ParentChildCreateResponse {
    public boolean ok;
    public String error;
    public String message;
    @SerializedName("child_profile")
    public ParentChildProfileDto childProfile;
}
