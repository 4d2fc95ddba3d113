/*
 * Search results as a list of academies, each with location, contact and class groups, plus a
 * separate list of sigungu names. Keys are fixed by SerializedName, so tenant_name and
 * academy_name arrive as distinct fields.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParentAffiliationSearchResponse {
    public boolean ok;
    public String error;
    public String message;
    public List<Item> items;
    @SerializedName("sigungu_items")
    public List<String> sigunguItems;

    public static class Item {
        @SerializedName("tenant_id")
        public int tenantId;
        @SerializedName("tenant_name")
        public String tenantName;
        @SerializedName("academy_name")
        public String academyName;
        @SerializedName("sido_name")
        public String sidoName;
        @SerializedName("sigungu_name")
        public String sigunguName;
        @SerializedName("address")
        public String address;
        @SerializedName("phone")
        public String phone;
        /**
         * The class group list is null when the key is absent.
         */
        @SerializedName("class_groups")
        public List<ClassGroupItem> classGroups;
    }

    /**
     * ClassGroupItem fields are unannotated, so under Gson's default naming the keys id and name
     * must match exactly.
     */
    public static class ClassGroupItem {
        public int id;
        public String name;
    }
}
