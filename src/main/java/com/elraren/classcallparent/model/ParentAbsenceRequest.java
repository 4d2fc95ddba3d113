/*
 * Request body naming one child, one affiliation and a free-text reason, each written under a
 * snake_case key set by SerializedName.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

public class ParentAbsenceRequest {
    @SerializedName("child_profile_id")
    public int childProfileId;

    @SerializedName("affiliation_id")
    public long affiliationId;

    @SerializedName("reason")
    public String reason;
}
