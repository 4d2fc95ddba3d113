/*
 * Search request whose string filters and boxed limit can each be left null.
 */
package com.elraren.classcallparent.model;

public class ParentAffiliationSearchRequest {
    public String mode;
    public String q;
    public String sido;
    public String sigungu;
    public Integer limit;
}
