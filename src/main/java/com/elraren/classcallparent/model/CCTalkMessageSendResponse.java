/*
 * Result of sending a chat message, with an ok flag, the stored message and an error string.
 */
package com.elraren.classcallparent.model;

public class CCTalkMessageSendResponse {
    public boolean ok;
    public CCTalkMessage message;
    public String error;
}
