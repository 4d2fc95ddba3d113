/*
 * Request body with an affiliation id, an action string and a reason.
 */
package com.elraren.classcallparent.model;

public class ParentAffiliationExitRequest {
    public long affiliation_id;
    public String action;
    public String reason;
}
