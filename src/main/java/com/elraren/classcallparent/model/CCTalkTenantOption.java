/*
 * Pairs a tenant id and academy name with a list of child lines that is created along with the
 * object.
 */
package com.elraren.classcallparent.model;

import java.util.ArrayList;
import java.util.List;

public class CCTalkTenantOption {
    public int tenantId;
    public String academyName;
    public final List<String> childLines = new ArrayList<>();
}
