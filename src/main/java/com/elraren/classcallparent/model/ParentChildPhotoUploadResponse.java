/*
 * Upload reply giving the image URL under profile_image_url, plus error and message strings.
 */
package com.elraren.classcallparent.model;

import com.google.gson.annotations.SerializedName;

public class ParentChildPhotoUploadResponse {
    public boolean ok;
    public String error;
    public String message;
    @SerializedName("profile_image_url")
    public String profileImageUrl;
}
