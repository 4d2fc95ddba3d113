/*
 * Stores the parent's session, profile, selected child and calendar marker style in one private
 * SharedPreferences file, with each value under a fixed key. Writers group related keys into one
 * editor and commit with apply(), so reads see new values at once while the disk write happens in
 * the background. Readers return fixed defaults when a key is absent: null for the token, 0 for
 * ids, an empty string for text, and CAL_STYLE_O for the marker style.
 */
package com.elraren.classcallparent.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class ParentPrefs {

    /**
     * 달력 날짜 표시 스타일
     * O, DOT, BADGE
     */
    public static final String CAL_STYLE_O = "O";
    public static final String CAL_STYLE_DOT = "DOT";
    public static final String CAL_STYLE_BADGE = "BADGE";

    private static final String PREF_NAME = "parent_prefs";

    private static final String KEY_TOKEN = "parent_token";
    private static final String KEY_TENANT_ID = "tenant_id";

    private static final String KEY_CHILD_ID = "selected_child_id";
    private static final String KEY_CHILD_NAME = "selected_child_name";

    // 달력 표시 스타일(O형 / 도트형 / 배지형)
    private static final String KEY_CAL_MARKER_STYLE = "cal_marker_style";

    // 내 프로필
    private static final String KEY_PARENT_USER_ID = "parent_user_id";
    private static final String KEY_PARENT_NAME = "parent_name";
    private static final String KEY_PARENT_PHONE = "parent_phone";
    private static final String KEY_PARENT_EMAIL = "parent_email";

    // 토큰 만료 시각 (문자열)
    private static final String KEY_TOKEN_EXPIRES_AT = "parent_token_expires_at";

    /**
     * Every instance opened with the same file name shares the same stored data, so separately
     * constructed ParentPrefs objects stay in step.
     */
    private final SharedPreferences sp;

    public ParentPrefs(Context ctx) {
        sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores a full sign-in result in one edit, so the token, expiry and profile land together.
     * The tenant id is not touched here, so any value saved earlier by saveLogin stays.
     */
    public void saveAuth(String token,
                         int parentUserId,
                         String parentName,
                         String parentPhone,
                         String parentEmail,
                         String expiresAt) {

        sp.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_TOKEN_EXPIRES_AT, expiresAt)
                .putInt(KEY_PARENT_USER_ID, parentUserId)
                .putString(KEY_PARENT_NAME, parentName)
                .putString(KEY_PARENT_PHONE, parentPhone)
                .putString(KEY_PARENT_EMAIL, parentEmail)
                .apply();
    }

    // 최신 프로필 업데이트
    public void updateProfile(int parentUserId,
                              String parentName,
                              String parentPhone,
                              String parentEmail) {
        sp.edit()
                .putInt(KEY_PARENT_USER_ID, parentUserId)
                .putString(KEY_PARENT_NAME, parentName)
                .putString(KEY_PARENT_PHONE, parentPhone)
                .putString(KEY_PARENT_EMAIL, parentEmail)
                .apply();
    }

    /**
     * Writes the token, tenant id and name together, but leaves the expiry, user id, phone and
     * email as they were.
     */
    public void saveLogin(String token, int tenantId, String parentName) {
        sp.edit()
                .putString(KEY_TOKEN, token)
                .putInt(KEY_TENANT_ID, tenantId)
                .putString(KEY_PARENT_NAME, parentName)
                .apply();
    }

    /**
     * Returns null, not an empty string, when no token was ever saved, so callers must handle
     * null.
     */
    public String getToken() {
        return sp.getString(KEY_TOKEN, null);
    }

    /**
     * The expiry is kept as the raw string passed to saveAuth and is never parsed here; it is
     * empty when absent.
     */
    public String getTokenExpiresAt() {
        return sp.getString(KEY_TOKEN_EXPIRES_AT, "");
    }

    public int getParentUserId() {
        return sp.getInt(KEY_PARENT_USER_ID, 0);
    }

    public String getParentName() {
        return sp.getString(KEY_PARENT_NAME, "");
    }

    public String getParentPhone() {
        return sp.getString(KEY_PARENT_PHONE, "");
    }

    public String getParentEmail() {
        return sp.getString(KEY_PARENT_EMAIL, "");
    }

    public int getTenantId() {
        return sp.getInt(KEY_TENANT_ID, 0);
    }

    /**
     * A token made only of spaces counts as logged out. For example, "  " trims to empty and gives
     * false.
     */
    public boolean isLoggedIn() {
        String t = getToken();
        return t != null && !t.trim().isEmpty();
    }

    // =========================
    // 선택 자녀 저장/조회
    // =========================
    public void setSelectedChild(int childId, String childName) {
        sp.edit()
                .putInt(KEY_CHILD_ID, childId)
                .putString(KEY_CHILD_NAME, childName)
                .apply();
    }

    /**
     * 0 means no child is selected, because that is the default after clearSelectedChild or on a
     * fresh install.
     */
    public int getSelectedChildId() {
        return sp.getInt(KEY_CHILD_ID, 0);
    }

    public String getSelectedChildName() {
        return sp.getString(KEY_CHILD_NAME, "");
    }

    public void clearSelectedChild() {
        sp.edit()
                .remove(KEY_CHILD_ID)
                .remove(KEY_CHILD_NAME)
                .apply();
    }

    public String getCalendarMarkerStyle() {
        return sp.getString(KEY_CAL_MARKER_STYLE, CAL_STYLE_O); // 기본값은 O
    }

    /**
     * Any string is stored as given; only the CAL_STYLE_ constants above are known values.
     */
    public void setCalendarMarkerStyle(String style) {
        sp.edit().putString(KEY_CAL_MARKER_STYLE, style).apply();
    }

    /**
     * Removes every key in the file, including the selected child and the marker style, so the
     * style reads back as CAL_STYLE_O afterwards.
     */
    public void clear() {
        sp.edit().clear().apply();
    }
}
