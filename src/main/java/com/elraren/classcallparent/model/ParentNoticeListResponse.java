/*
 * One page of notices with paging fields. has_more says whether a further page exists.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParentNoticeListResponse {
    public boolean ok;
    public String message;

    /**
     * { ok:true, items:[...], page, size, has_more }
     */
    @SerializedName("items")
    public List<ParentNoticeDto> items;

    /**
     * page and size are ints, so absent keys read as 0.
     */
    @SerializedName("page")
    public int page;
    @SerializedName("size")
    public int size;
    @SerializedName("has_more")
    public boolean hasMore;
}
