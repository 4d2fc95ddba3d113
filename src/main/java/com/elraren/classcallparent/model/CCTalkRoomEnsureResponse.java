/*
 * Wraps a single room with an ok flag and an error string.
 */
package com.elraren.classcallparent.model;

public class CCTalkRoomEnsureResponse {
    public boolean ok;
    public CCTalkRoom room;
    public String error;
}
