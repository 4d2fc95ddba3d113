/*
 * Receives Firebase Cloud Messaging events for the parent app: new tokens are forwarded to
 * ParentFcmRegistrar, and each incoming message becomes a local notification. onMessageReceived
 * picks a title and body, broadcasts a home refresh for affiliation-decision kinds, bumps a local
 * unread counter, and calls showNotification, whose tap intent comes from buildRouteIntent.
 * Routing tries affiliation, CCTalk, tuition, attendance and notice in that order, then falls back
 * to the news screen. Missing child and affiliation ids are filled from a saved last-viewed
 * selection.
 */
package com.elraren.classcallparent.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.ui.attendance.AttendanceActivity;
import com.elraren.classcallparent.ui.cctalk.CCTalkChatActivity;
import com.elraren.classcallparent.ui.cctalk.CCTalkRoomListActivity;
import com.elraren.classcallparent.ui.main.MainActivity;
import com.elraren.classcallparent.ui.news.NewsActivity;
import com.elraren.classcallparent.ui.notice.NoticeListActivity;
import com.elraren.classcallparent.ui.tuition.TuitionInvoiceActivity;

import java.util.Locale;
import java.util.Map;

public class ParentFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "ParentFCMService";
    /**
     * Posting needs this channel on Android 8 and later; createChannelIfNeeded creates it once
     * with high importance.
     */
    private static final String CHANNEL_ID = "parent_news";
    private static final String CHANNEL_NAME = "내소식 알림";

    /**
     * The counter is incremented on every received message. It lives in its own file, so
     * ParentPrefs.clear() does not reset it.
     */
    private static final String PREF_NEWS_LOCAL = "parent_news_local";
    private static final String KEY_LOCAL_UNREAD_COUNT = "local_unread_count";

    /**
     * Only read here, to supply fallback child and affiliation ids when a payload lacks them.
     */
    private static final String PREF_HOME_SELECTION = "parent_home_selection";
    private static final String KEY_LAST_VIEWED_CHILD_ID = "key_last_viewed_child_id";
    private static final String KEY_LAST_VIEWED_AFFILIATION_ID = "key_last_viewed_affiliation_id";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.i(TAG, "onNewToken received, length=" + (token == null ? 0 : token.length()));
        // uploadToken does nothing while logged out, so a token refreshed then is not sent from
        // here.
        ParentFcmRegistrar.uploadToken(getApplicationContext(), token, 1);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);

        Log.d(TAG, "onMessageReceived from=" + message.getFrom());
        Log.d(TAG, "data=" + message.getData());
        if (message.getNotification() != null) {
            Log.d(TAG, "notification.title=" + message.getNotification().getTitle());
            Log.d(TAG, "notification.body=" + message.getNotification().getBody());
        }

        Map<String, String> data = message.getData();

        String title = null;
        String body = null;

        // Notification-payload text wins. The data keys title and body are used only when it is
        // empty, and fixed default strings are used when both are empty.
        if (message.getNotification() != null) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }

        if (TextUtils.isEmpty(title)) {
            title = safe(data.get("title"));
        }
        if (TextUtils.isEmpty(body)) {
            body = safe(data.get("body"));
        }

        if (TextUtils.isEmpty(title)) title = "새 알림";
        if (TextUtils.isEmpty(body)) body = "새 소식이 도착했습니다.";

        // kind is upper-cased and target_route is lower-cased and trimmed, so the comparisons
        // below ignore case and surrounding spaces. For example, " tuition_invoice" becomes
        // "TUITION_INVOICE".
        String kind = upper(data.get("kind"));
        String route = lower(data.get("target_route"));

        Log.i(TAG, "onMessageReceived kind=" + kind
                + ", route=" + route
                + ", title=" + title
                + ", body=" + body
                + ", data=" + data);

        // 소속 관련 알림 -> 홈 새로고침 브로드캐스트
        if (isAffiliationDecisionKind(kind)) {
            // Sent before the notification, so a registered receiver can refresh without a tap;
            // the notification is still posted afterwards.
            sendParentHomeRefreshBroadcast(data);
        }

        // Counted before posting, so the counter grows even when showNotification skips because
        // permission is missing.
        increaseLocalUnreadCount();
        showNotification(title, body, data);
    }

    private void showNotification(String title, String text, Map<String, String> data) {
        createChannelIfNeeded();

        // From Android 13 the runtime POST_NOTIFICATIONS permission is required; without it the
        // message is dropped, apart from the log line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "POST_NOTIFICATIONS not granted. skip notify");
                return;
            }
        }

        PendingIntent contentIntent = buildClickPendingIntent(data);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_home_bell_24)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(contentIntent);

        // Masking with 0x7fffffff keeps the low 31 bits of the clock, so the id is never negative.
        // For example, 0x180000005 becomes 5.
        int notificationId = (int) (System.currentTimeMillis() & 0x7fffffff);

        // notify can throw SecurityException if permission is revoked between the check and this
        // call; every error is logged rather than escaping the service.
        try {
            NotificationManagerCompat.from(this).notify(notificationId, builder.build());
            Log.i(TAG, "notify success id=" + notificationId);
        } catch (SecurityException e) {
            Log.e(TAG, "notify SecurityException: " + e.getMessage(), e);
        } catch (Throwable t) {
            Log.e(TAG, "notify error: " + t.getMessage(), t);
        }
    }

    private PendingIntent buildClickPendingIntent(Map<String, String> data) {
        Intent intent = buildRouteIntent(data);
        // When request codes differ, each notification gets its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not replace the extras of an earlier one.
        int requestCode = (int) (System.currentTimeMillis() & 0x7fffffff);

        // Android 12 and later targets require a mutability flag on PendingIntents; nothing fills
        // in this intent later, so it is immutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, requestCode, intent, flags);
    }

    /**
     * Checks run in a fixed order and the first match wins. A payload that is both an affiliation
     * kind and a CCTalk route therefore opens MainActivity.
     */
    private Intent buildRouteIntent(Map<String, String> data) {
        String kind = upper(data.get("kind"));
        String route = lower(data.get("target_route"));

        // Resolved once up front; each value may come from the payload or from the saved
        // selection, and 0 or "" means unknown.
        int childProfileId = resolveChildProfileId(data);
        long affiliationId = resolveAffiliationId(data);
        String childName = resolveChildName(data);

        // affiliation 관련
        if (isAffiliationDecisionKind(kind)) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers these extras as
            // a new intent instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("extra_refresh_reason", kind);
            intent.putExtra("extra_child_profile_id", childProfileId);
            intent.putExtra("extra_affiliation_id", affiliationId);
            intent.putExtra("extra_request_id", toLong(data.get("request_id")));
            intent.putExtra("child_name", childName);
            return intent;
        }

        // CCTalk
        String type = lower(data.get("type"));
        String clickAction = upper(data.get("click_action"));

        if (isCCTalkKind(type, kind, route, clickAction)) {
            long roomId = toLong(data.get("room_id"));
            long messageId = toLong(data.get("message_id"));

            Intent intent;

            // A positive room_id opens that chat directly. Otherwise the room list opens, scoped
            // by whichever of child, affiliation and name are known.
            if (roomId > 0L) {
                intent = new Intent(this, CCTalkChatActivity.class);
                intent.putExtra("room_id", roomId);
                // The title falls back from room_title to the push title and then to "CCTalk". For
                // example, a blank room_title with title "Math" gives "Math".
                intent.putExtra("room_title", firstNonEmpty(data.get("room_title"), data.get("title"), "CCTalk"));
                intent.putExtra("room_subtitle", firstNonEmpty(data.get("room_subtitle"), data.get("sender_name"), ""));
                intent.putExtra("fallback_phone", safe(data.get("fallback_phone")));
            } else {
                intent = new Intent(this, CCTalkRoomListActivity.class);
                if (childProfileId > 0) intent.putExtra("child_profile_id", childProfileId);
                if (affiliationId > 0) intent.putExtra("affiliation_id", affiliationId);
                if (!TextUtils.isEmpty(childName)) intent.putExtra("child_name", childName);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);

            // These extras are set on both the chat and the list intent; message_id is 0 when
            // absent or unparsable.
            intent.putExtra("from_push", true);
            intent.putExtra("push_type", "cctalk_message");
            intent.putExtra("message_id", messageId);
            intent.putExtra("sender_type", safe(data.get("sender_type")));
            intent.putExtra("sender_name", safe(data.get("sender_name")));
            intent.putExtra("target_app", safe(data.get("target_app")));

            Log.i(TAG, "route -> CCTalk roomId=" + roomId + ", messageId=" + messageId);
            return intent;
        }


        // 교육비 청구서
        if (isTuitionKind(kind, route)) {
            Intent intent = new Intent(this, TuitionInvoiceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            long notificationId = toLong(data.get("notification_id"));
            long deliveryId = toLong(data.get("delivery_id"));
            long invoiceId = toLong(data.get("invoice_id"));
            // invoice_id wins; when it is missing or not positive, target_id is used. For example,
            // {target_id: "77"} gives 77.
            if (invoiceId <= 0) invoiceId = toLong(data.get("target_id"));

            intent.putExtra("extra_notification_id", notificationId);
            intent.putExtra("extra_delivery_id", deliveryId);
            intent.putExtra("extra_invoice_id", invoiceId);

            return intent;
        }

        if (isAttendanceKind(kind, route)) {
            // Attendance needs both ids; if either is 0, the payload falls through to the notice
            // check and then to the news fallback.
            if (childProfileId > 0 && affiliationId > 0) {
                Intent intent = new Intent(this, AttendanceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra("extra_child_profile_id", childProfileId);
                intent.putExtra("extra_affiliation_id", affiliationId);
                if (!TextUtils.isEmpty(childName)) {
                    intent.putExtra("extra_child_name", childName);
                }

                Log.i(TAG, "route -> AttendanceActivity childProfileId=" + childProfileId + ", affiliationId=" + affiliationId);
                return intent;
            }
        }

        if (isNoticeKind(kind, route)) {
            // Same rule as attendance: without both ids, the news screen opens instead.
            if (childProfileId > 0 && affiliationId > 0) {
                Intent intent = new Intent(this, NoticeListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra("extra_child_profile_id", childProfileId);
                intent.putExtra("extra_affiliation_id", affiliationId);

                Log.i(TAG, "route -> NoticeListActivity childProfileId=" + childProfileId + ", affiliationId=" + affiliationId);
                return intent;
            }
        }

        // fallback
        Intent intent = new Intent(this, NewsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra_fallback_child_profile_id", childProfileId);
        intent.putExtra("extra_fallback_affiliation_id", affiliationId);
        intent.putExtra("extra_fallback_child_name", childName);

        // Payload entries are copied last as string extras, so a payload key with the same name as
        // one of the extras above replaces it.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        Log.i(TAG, "route -> NewsActivity fallback");
        return intent;
    }

    private boolean isTuitionKind(String kind, String route) {
        if ("TUITION_INVOICE".equals(kind)) return true;
        // route is already lower-cased and never null, so this is a case-insensitive substring
        // check; for example, "tuition/detail" matches.
        if (route.contains("tuition")) return true;
        return false;
    }

    private void createChannelIfNeeded() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
        // Returns early when the channel exists, so the settings below apply only on first
        // creation and later user changes are kept.
        if (existing != null) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("자녀 등하원,공지사항, 교육비 알림");
        channel.enableLights(true);
        channel.setLightColor(android.graphics.Color.BLUE);
        channel.enableVibration(true);

        nm.createNotificationChannel(channel);
    }

    private void increaseLocalUnreadCount() {
        SharedPreferences sp = getSharedPreferences(PREF_NEWS_LOCAL, MODE_PRIVATE);
        // Starts from 0 when the key is absent, so the first message stores 1.
        int next = sp.getInt(KEY_LOCAL_UNREAD_COUNT, 0) + 1;
        sp.edit().putInt(KEY_LOCAL_UNREAD_COUNT, next).apply();
        Log.i(TAG, "local unread count=" + next);
    }

    private int resolveChildProfileId(Map<String, String> data) {
        int childProfileId = toInt(data.get("child_profile_id"));
        // The order is: payload child_profile_id, then target_id only when target_route is exactly
        // attendance, then the saved last-viewed child. For example, {child_profile_id: "abc",
        // target_route: "Attendance", target_id: "42"} gives 42.
        if (childProfileId > 0) return childProfileId;

        String route = lower(data.get("target_route"));
        if ("attendance".equals(route)) {
            int targetId = toInt(data.get("target_id"));
            if (targetId > 0) return targetId;
        }

        SharedPreferences sp = getSharedPreferences(PREF_HOME_SELECTION, MODE_PRIVATE);
        return sp.getInt(KEY_LAST_VIEWED_CHILD_ID, 0);
    }

    private long resolveAffiliationId(Map<String, String> data) {
        long affiliationId = toLong(data.get("affiliation_id"));
        if (affiliationId > 0) return affiliationId;

        // Falls back to the saved last-viewed affiliation, or 0 when none is saved.
        SharedPreferences sp = getSharedPreferences(PREF_HOME_SELECTION, MODE_PRIVATE);
        return sp.getLong(KEY_LAST_VIEWED_AFFILIATION_ID, 0L);
    }

    private String resolveChildName(Map<String, String> data) {
        // child_name is preferred over student_name; both are trimmed, and an empty result means
        // no name is known.
        String childName = safe(data.get("child_name"));
        if (!TextUtils.isEmpty(childName)) return childName;

        String studentName = safe(data.get("student_name"));
        if (!TextUtils.isEmpty(studentName)) return studentName;

        return "";
    }

    private boolean isAffiliationDecisionKind(String kind) {
        return "PARENT_AFFILIATION_APPROVED".equals(kind)
                || "PARENT_AFFILIATION_REJECTED".equals(kind)
                || "PARENT_AFFILIATION_CHANGED".equals(kind)
                || "PARENT_AFFILIATION_EXIT_REQUESTED_BY_ACADEMY".equals(kind)
                || "PARENT_AFFILIATION_EXIT_COMPLETED".equals(kind)
                || "PARENT_AFFILIATION_EXIT_CANCELLED_BY_ACADEMY".equals(kind)
                || "PARENT_AFFILIATION_EXIT_CANCELLED_BY_PARENT".equals(kind);
    }

    private void sendParentHomeRefreshBroadcast(Map<String, String> data) {
        try {
            Intent intent = new Intent("com.elraren.classcallparent.ACTION_PARENT_HOME_REFRESH");
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(getPackageName());
            // Unlike buildRouteIntent, this uses raw payload values with no fallback to saved ids
            // and no upper-casing of kind, so a missing child_profile_id arrives as 0.
            intent.putExtra("extra_refresh_reason", safe(data.get("kind")));
            intent.putExtra("extra_child_profile_id", toInt(data.get("child_profile_id")));
            intent.putExtra("extra_affiliation_id", toLong(data.get("affiliation_id")));
            intent.putExtra("extra_request_id", toLong(data.get("request_id")));
            sendBroadcast(intent);

            Log.i(TAG, "sent home refresh broadcast: " + data);
        } catch (Throwable t) {
            // Failures are only logged, so they cannot stop the unread count and the notification
            // that follow.
            Log.w(TAG, "send home refresh broadcast failed: " + t.getMessage(), t);
        }
    }

    private boolean isAttendanceKind(String kind, String route) {
        if ("ATTENDANCE_LOGIN".equals(kind)) return true;
        if ("ATTENDANCE_LOGOUT".equals(kind)) return true;
        if ("STUDENT_LOGIN".equals(kind)) return true;
        if ("STUDENT_LOGOUT".equals(kind)) return true;
        if (route.contains("attendance")) return true;
        // Because contains is used, any route holding "attend" matches; for example, "attend_log"
        // does.
        if (route.contains("attend")) return true;
        return false;
    }

    private boolean isNoticeKind(String kind, String route) {
        if ("NOTICE".equals(kind)) return true;
        // Notice routes must match exactly, unlike the substring checks for tuition, attendance
        // and CCTalk.
        if ("notice".equals(route)) return true;
        if ("notice/list".equals(route)) return true;
        return false;
    }

    private int toInt(String s) {
        try {
            // Blank, non-numeric or out-of-range input throws inside parseInt and yields 0. For
            // example, " 12 " gives 12, but "3000000000" gives 0.
            return Integer.parseInt(safe(s));
        } catch (Exception ignored) {
            return 0;
        }
    }

    private long toLong(String s) {
        try {
            // Same as toInt but with long range; any parse failure gives 0L.
            return Long.parseLong(safe(s));
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private String safe(String s) {
        return s == null ? "" : s.trim();
    }

    private String upper(String s) {
        // Locale.ROOT keeps casing independent of the device language, so kind strings compare the
        // same on every device.
        return safe(s).toUpperCase(Locale.ROOT);
    }

    private String lower(String s) {
        return safe(s).toLowerCase(Locale.ROOT);
    }

    private boolean isCCTalkKind(String type, String kind, String route, String clickAction) {
        // type arrives lower-cased and click_action upper-cased from the caller, so each literal
        // here is written in the matching case.
        if ("cctalk_message".equals(type)) return true;
        if ("CCTALK_MESSAGE".equals(kind)) return true;
        if ("OPEN_CCTALK_ROOM".equals(clickAction)) return true;
        if (route.contains("cctalk")) return true;
        if (route.contains("cc_talk")) return true;
        return false;
    }

    /**
     * Returns the first value that is non-blank after trimming, in trimmed form, or an empty
     * string when none is.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }
}
