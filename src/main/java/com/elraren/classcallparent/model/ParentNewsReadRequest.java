/*
 * Read-marking body with a list of ids or a single notification_id. clicked starts at 1.
 */
package com.elraren.classcallparent.model;

import java.util.List;

public class ParentNewsReadRequest {
    public List<Long> ids;
    public long notification_id;
    public int clicked = 1;
}
