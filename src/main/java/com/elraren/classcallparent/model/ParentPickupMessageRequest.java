/*
 * Pickup message body for one child and affiliation, with a request type and subtype.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

public class ParentPickupMessageRequest {

    @SerializedName("child_profile_id")
    public int childProfileId;

    @SerializedName("affiliation_id")
    public long affiliationId;

    @SerializedName("request_type")
    public String requestType;

    @SerializedName("request_subtype")
    public String requestSubtype;

    public String message;

    public String studentMessage;
}
