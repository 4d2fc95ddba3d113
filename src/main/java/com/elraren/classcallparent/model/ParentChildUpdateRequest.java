/*
 * Request body naming a child profile id, with name, birthdate and gender strings.
 */
package com.elraren.classcallparent.model;

public class ParentChildUpdateRequest {
    public int child_profile_id;
    public String name;
    public String birthdate;
    public String gender;
}
