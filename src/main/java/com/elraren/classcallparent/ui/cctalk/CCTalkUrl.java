/*
 * Turns a link or path from the server into an absolute URL on PUBLIC_ORIGIN. Full URLs on the old
 * host's ClassCall paths are rewritten to the public /classcall/ path, and any other http(s) URL
 * passes through. Paths starting with "/" get the origin prepended, while bare paths also get
 * "/classcall/", so "files/a.png" becomes PUBLIC_ORIGIN + "/classcall/files/a.png". Null or blank
 * input gives "".
 */
package com.elraren.classcallparent.ui.cctalk;

import android.text.TextUtils;

public final class CCTalkUrl {
    private CCTalkUrl() {}

    private static final String PUBLIC_ORIGIN = "https://portal.example";

    public static String toAbsoluteUrl(String value) {
        if (TextUtils.isEmpty(value)) return "";
        String url = value.trim();
        if (url.isEmpty()) return "";

        // 기존 호스팅 경로를 공개 주소의 /classcall/ 경로로 보정한다.
        url = url
                .replace("https://legacy-host.example/ClassCall/", PUBLIC_ORIGIN + "/classcall/")
                .replace("http://legacy-host.example/ClassCall/", PUBLIC_ORIGIN + "/classcall/")
                .replace("https://legacy-host.example/classcall/", PUBLIC_ORIGIN + "/classcall/")
                .replace("http://legacy-host.example/classcall/", PUBLIC_ORIGIN + "/classcall/");

        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        // Only the capitalised prefix is lowercased; the rest of the path keeps its case.
        if (url.startsWith("/ClassCall/")) url = "/classcall/" + url.substring("/ClassCall/".length());
        if (url.startsWith("/classcall/")) return PUBLIC_ORIGIN + url;
        if (url.startsWith("/")) return PUBLIC_ORIGIN + url;
        return PUBLIC_ORIGIN + "/classcall/" + url;
    }
}
