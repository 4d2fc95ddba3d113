/*
 * Generic reply holding an ok flag plus message and error text.
 */
package com.elraren.classcallparent.model;

public class SimpleApiResponse {
    public boolean ok;
    public String message;
    public String error;
}
