/*
 * One notice, carrying an excerpt and the full content, a category, an image, a view count and
 * timestamps.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

public class ParentNoticeDto {

    public long id;
    public String title;

    @SerializedName("excerpt")
    public String excerpt;

    /**
     * 상세(본문 전체)
     */
    @SerializedName("content")
    public String content;

    public String category;

    @SerializedName("image_url")
    public String imageUrl;

    /**
     * When reading, Gson accepts either is_new or isNew into this int. When writing, it always
     * uses is_new.
     */
    @SerializedName(value = "is_new", alternate = {"isNew"})
    public int isNew;

    public int views;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("updated_at")
    public String updatedAt;
}
