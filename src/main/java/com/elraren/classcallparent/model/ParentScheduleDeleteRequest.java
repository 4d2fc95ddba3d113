/*
 * Delete body naming a child, an affiliation and the id of the schedule entry to remove.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

public class ParentScheduleDeleteRequest {

    @SerializedName("child_profile_id")
    public int childProfileId;

    @SerializedName("affiliation_id")
    public long affiliationId;

    public long id;
}
