/*
 * News feed response holding an unread count, ad fields and news items, split into a main list and
 * three bucket lists.
 */
package com.elraren.classcallparent.model;

import java.util.ArrayList;
import java.util.List;

public class ParentNewsFeedResponse {
    public boolean ok;
    public int unread_count;
    public String ad_image_url;
    public String ad_link_url;
    public int has_ad;
    /**
     * Only items has a default, so a missing items key leaves it empty, while the three bucket
     * lists stay null.
     */
    public List<ParentNewsItemDto> items = new ArrayList<>();
    public List<ParentNewsItemDto> today_items;
    public List<ParentNewsItemDto> event_items;
    public List<ParentNewsItemDto> past_items;
}
