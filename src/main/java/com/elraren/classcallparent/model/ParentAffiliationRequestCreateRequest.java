/*
 * Request body for a tenant and a child; the boxed class_group_id may be null, unlike the two int
 * ids.
 */
package com.elraren.classcallparent.model;

public class ParentAffiliationRequestCreateRequest {
    public int tenant_id;
    public Integer class_group_id;
    public int child_profile_id;
}
