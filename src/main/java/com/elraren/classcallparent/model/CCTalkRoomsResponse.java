/*
 * Wraps a list of rooms with an ok flag and an error string; rooms stays null unless assigned.
 */
package com.elraren.classcallparent.model;

import java.util.List;

public class CCTalkRoomsResponse {
    public boolean ok;
    public List<CCTalkRoom> rooms;
    public String error;
}
