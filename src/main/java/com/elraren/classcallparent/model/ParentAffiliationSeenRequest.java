/*
 * Request body with one affiliation id; the only constructor requires it.
 */
package com.elraren.classcallparent.model;

public class ParentAffiliationSeenRequest {
    public long affiliation_id;

    public ParentAffiliationSeenRequest(long affiliationId) {
        this.affiliation_id = affiliationId;
    }
}
