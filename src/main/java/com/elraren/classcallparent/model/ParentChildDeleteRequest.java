/*
 * Request body holding only a child profile id.
 */
package com.elraren.classcallparent.model;

public class ParentChildDeleteRequest {
    public int child_profile_id;
}
