/*
 * Request body with a child's name, birthdate and gender strings.
 */
package com.elraren.classcallparent.model;

public class ParentChildCreateRequest {
    public String name;
    public String birthdate;
    public String gender;
}
