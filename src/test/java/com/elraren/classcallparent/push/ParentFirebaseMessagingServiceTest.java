/*
 * Tests how the messaging service turns FCM data messages into notifications. It checks which
 * screen a tap opens and with which extras, which fields fill the title and body, the home-refresh
 * broadcast, and the local unread counter. Each test grants notification permission and builds a
 * fresh service. deliver posts one message, asserts that exactly one notification results, and
 * returns the intent its content PendingIntent wraps. Ids come from the message data, from
 * target_id, or from the home screen's last selection kept in shared preferences.
 */
package com.elraren.classcallparent.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elraren.classcallparent.ui.attendance.AttendanceActivity;
import com.elraren.classcallparent.ui.cctalk.CCTalkChatActivity;
import com.elraren.classcallparent.ui.cctalk.CCTalkRoomListActivity;
import com.elraren.classcallparent.ui.main.MainActivity;
import com.elraren.classcallparent.ui.news.NewsActivity;
import com.elraren.classcallparent.ui.notice.NoticeListActivity;
import com.elraren.classcallparent.ui.tuition.TuitionInvoiceActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParentFirebaseMessagingServiceTest {

    private Application app;
    private ParentFirebaseMessagingService service;
    /**
     * deliver sets this to the latest notification, so tests can read its title, text and channel
     * after checking the returned intent.
     */
    private Notification last;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.buildService(ParentFirebaseMessagingService.class).create().get();
    }

    /** Hands the service a data message as FCM does and returns the tap intent of the notification it posts. */
    private Intent deliver(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x");
        // keyValues must come in pairs of key then value.
        for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first means the single notification counted below is the one from this
        // message.
        nm.cancelAll();
        service.onMessageReceived(message.build());
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        last = posted.get(0);
        // getSavedIntent gives the intent the PendingIntent was made from, so its component and
        // extras can be checked.
        return shadowOf(last.contentIntent).getSavedIntent();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private int unread() {
        // Reads the counter the service keeps in parent_news_local, taking 0 when nothing was
        // stored.
        return app.getSharedPreferences("parent_news_local", Context.MODE_PRIVATE).getInt("local_unread_count", 0);
    }

    @Test
    public void eachKindOfMessagePostsANotificationOpeningItsScreen() {
        // The chat message uses the type key with room_id, room_title and sender_name, and the
        // sender becomes the chat's subtitle.
        Intent chat = deliver("type", "cctalk_message", "room_id", "301", "room_title", "해오름 수학학원", "sender_name", "박정우");
        assertEquals(CCTalkChatActivity.class.getName(), screen(chat));
        assertEquals(301L, chat.getLongExtra("room_id", 0));
        assertEquals("해오름 수학학원", chat.getStringExtra("room_title"));
        assertEquals("박정우", chat.getStringExtra("room_subtitle"));

        // Under kind, upper-cased and with child and affiliation ids but no room, the chat message
        // opens the room list.
        Intent rooms = deliver("kind", "CCTALK_MESSAGE", "child_profile_id", "101", "affiliation_id", "201");
        assertEquals(CCTalkRoomListActivity.class.getName(), screen(rooms));
        assertEquals(101, rooms.getIntExtra(CCTalkRoomListActivity.EXTRA_CHILD_PROFILE_ID, 0));
        assertEquals(201L, rooms.getLongExtra(CCTalkRoomListActivity.EXTRA_AFFILIATION_ID, 0));

        // For invoices, target_id becomes the invoice id and notification_id is passed along.
        Intent tuition = deliver("kind", "TUITION_INVOICE", "notification_id", "702", "target_id", "401");
        assertEquals(TuitionInvoiceActivity.class.getName(), screen(tuition));
        assertEquals(401L, tuition.getLongExtra("extra_invoice_id", 0));
        assertEquals(702L, tuition.getLongExtra("extra_notification_id", 0));

        Intent attendance = deliver("kind", "ATTENDANCE_LOGIN", "child_profile_id", "101", "affiliation_id", "201",
                "child_name", "김민준", "title", "김민준 학생이 등원했어요");
        assertEquals(AttendanceActivity.class.getName(), screen(attendance));
        assertEquals(101, attendance.getIntExtra("extra_child_profile_id", 0));
        assertEquals(201L, attendance.getLongExtra("extra_affiliation_id", 0));
        assertEquals("김민준", attendance.getStringExtra("extra_child_name"));
        // The title from the data becomes the notification's title.
        assertEquals("김민준 학생이 등원했어요", last.extras.getString(Notification.EXTRA_TITLE));

        Intent notice = deliver("kind", "NOTICE", "child_profile_id", "102", "affiliation_id", "202");
        assertEquals(NoticeListActivity.class.getName(), screen(notice));
        assertEquals(102, notice.getIntExtra(NoticeListActivity.EXTRA_CHILD_PROFILE_ID, 0));
        assertEquals(202L, notice.getLongExtra(NoticeListActivity.EXTRA_AFFILIATION_ID, 0));

        Intent news = deliver("kind", "EVENT", "child_profile_id", "102", "affiliation_id", "202", "child_name", "김서연");
        assertEquals(NewsActivity.class.getName(), screen(news));
        assertEquals(102, news.getIntExtra(NewsActivity.EXTRA_FALLBACK_CHILD_PROFILE_ID, 0));
        assertEquals(202L, news.getLongExtra(NewsActivity.EXTRA_FALLBACK_AFFILIATION_ID, 0));
        assertEquals("김서연", news.getStringExtra(NewsActivity.EXTRA_FALLBACK_CHILD_NAME));
        // The news screen gets the ids as fallback extras and also keeps the kind.
        assertEquals("EVENT", news.getStringExtra("kind"));

        // Each of the six messages above adds one to the unread count.
        assertEquals(6, unread());
    }

    @Test
    public void affiliationMessageBroadcastsTheHomeRefreshThenOpensHome() {
        // The approval message both broadcasts inside the app and posts a notification that opens
        // home.
        Intent home = deliver("kind", "parent_affiliation_approved", "child_profile_id", "102", "affiliation_id", "202",
                "request_id", "9", "child_name", "김서연");

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        Intent refresh = broadcasts.get(0);
        assertEquals("com.elraren.classcallparent.ACTION_PARENT_HOME_REFRESH", refresh.getAction());
        // Setting the package limits the broadcast to this app.
        assertEquals(app.getPackageName(), refresh.getPackage());
        assertEquals("parent_affiliation_approved", refresh.getStringExtra("extra_refresh_reason"));
        assertEquals(102, refresh.getIntExtra("extra_child_profile_id", 0));
        assertEquals(202L, refresh.getLongExtra("extra_affiliation_id", 0));

        assertEquals(MainActivity.class.getName(), screen(home));
        // The broadcast keeps the reason as received, while the home intent carries it
        // upper-cased.
        assertEquals("PARENT_AFFILIATION_APPROVED", home.getStringExtra("extra_refresh_reason"));
        assertEquals(102, home.getIntExtra("extra_child_profile_id", 0));
        assertEquals(202L, home.getLongExtra("extra_affiliation_id", 0));
        assertEquals(9L, home.getLongExtra("extra_request_id", 0));
        // This message also counts once as unread.
        assertEquals(1, unread());
    }

    @Test
    public void idsFallBackFromDataToTargetIdToHomeSelectionElseNews() {
        // With no ids anywhere and no stored home selection, attendance falls back to the news
        // screen, which gets child id 0 rather than the -1 default.
        Intent noIds = deliver("kind", "ATTENDANCE_LOGOUT");
        assertEquals(NewsActivity.class.getName(), screen(noIds));
        assertEquals(0, noIds.getIntExtra(NewsActivity.EXTRA_FALLBACK_CHILD_PROFILE_ID, -1));

        // Stores last-viewed child 102 and affiliation 202 as the home screen would, and later
        // messages without ids take them.
        app.getSharedPreferences("parent_home_selection", Context.MODE_PRIVATE).edit()
                .putInt("key_last_viewed_child_id", 102).putLong("key_last_viewed_affiliation_id", 202L).apply();

        Intent fromHome = deliver("kind", "ATTENDANCE_LOGOUT");
        assertEquals(AttendanceActivity.class.getName(), screen(fromHome));
        assertEquals(102, fromHome.getIntExtra("extra_child_profile_id", 0));
        assertEquals(202L, fromHome.getLongExtra("extra_affiliation_id", 0));

        // For target_route Attendance with target_id 101, the child id comes from target_id while
        // the affiliation still comes from the stored 202.
        Intent fromTarget = deliver("target_route", "Attendance", "target_id", "101");
        assertEquals(101, fromTarget.getIntExtra("extra_child_profile_id", 0));
        assertEquals(202L, fromTarget.getLongExtra("extra_affiliation_id", 0));

        // Ids in the data win over the stored 102 and 202.
        Intent fromData = deliver("kind", "NOTICE", "child_profile_id", "101", "affiliation_id", "201");
        assertEquals(101, fromData.getIntExtra(NoticeListActivity.EXTRA_CHILD_PROFILE_ID, 0));
        assertEquals(201L, fromData.getLongExtra(NoticeListActivity.EXTRA_AFFILIATION_ID, 0));
    }

    @Test
    public void titleAndBodyComeFromTheNotificationThenTheDataThenDefaults() {
        // With gcm.n.e set, RemoteMessage exposes gcm.n.title and gcm.n.body as the notification
        // part, and these take precedence over the data's title and body.
        deliver("gcm.n.e", "1", "gcm.n.title", "알림 제목", "gcm.n.body", "알림 본문", "title", "데이터 제목", "body", "데이터 본문");
        assertEquals("알림 제목", last.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("알림 본문", last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        deliver("title", "데이터 제목", "body", "데이터 본문");
        assertEquals("데이터 제목", last.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("데이터 본문", last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With no title or body anywhere, the service uses its default texts and posts on the
        // parent_news channel.
        deliver("kind", "EVENT");
        assertEquals("새 알림", last.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("새 소식이 도착했습니다.", last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("parent_news", last.getChannelId());
    }
}
