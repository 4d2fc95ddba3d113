/*
 * Minimal child record with id, name and grade.
 */
package com.elraren.classcallparent.model;

public class ChildDto {
    public int id;
    public String name;
    public String grade;
}
