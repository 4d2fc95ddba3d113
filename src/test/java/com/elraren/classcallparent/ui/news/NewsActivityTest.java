/*
 * Runs NewsActivity against the test server's seeded feed, checking how items split into today and
 * past sections, how tabs filter, how reads are marked locally and on the server, and how a tapped
 * item picks its destination. The server is reset before each test because marking items read
 * changes its state. open() builds a fresh screen and waits for the past list to fill; row()
 * searches both lists by title, and tap() gives the Intent a tap started, or null when the screen
 * only toasted.
 */
package com.elraren.classcallparent.ui.news;

import static com.elraren.classcallparent.AppTestSupport.runUntil;
import static com.elraren.classcallparent.ScreensTestSupport.api;
import static com.elraren.classcallparent.ScreensTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.ScreensTestSupport;
import com.elraren.classcallparent.model.ParentNewsItemDto;
import com.elraren.classcallparent.ui.attendance.AttendanceActivity;
import com.elraren.classcallparent.ui.notice.NoticeListActivity;
import com.elraren.classcallparent.ui.tuition.TuitionInvoiceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    /**
     * The second title belongs to a seed notice that carries no child or affiliation ids.
     */
    private static final String EVENT = "친구와 함께 무료 체험수업";
    private static final String NOTICE_WITHOUT_IDS = "임시 휴원 안내";

    /**
     * The screen every helper reads from; open() replaces it.
     */
    private NewsActivity news;

    @Before
    public void signInFromTheSeed() {
        // Reset first, since earlier tests may have marked items read.
        AppTestSupport.server().reset();
        AppTestSupport.signInSeedParent();
    }

    @Test
    public void allTabSplitsTodayFromPastAndEventTabShowsEvents() {
        open(new Intent());
        // Joining both headings and row counts into one string lets one assert cover the split: 2
        // items today and 7 earlier.
        assertEquals("오늘 소식 2 지난 소식 7", text(R.id.txtTodaySectionTitle) + " " + rows(R.id.layoutTodayNewsList)
                + " " + text(R.id.txtPastSectionTitle) + " " + rows(R.id.layoutPastNewsList));
        assertEquals("교육비 · 09:10", rowText("이번 달 교육비 청구서가 도착했어요", R.id.tvNewsMeta));
        // The event is dated five days ahead, so its meta shows the MM.dd date before the time,
        // while today's items show only the time.
        String day = LocalDate.now().plusDays(5).format(DateTimeFormatter.ofPattern("MM.dd"));
        assertEquals("이벤트 · " + day + " 10:00", rowText(EVENT, R.id.tvNewsMeta));
        assertEquals("친구와 함께 무료 체험수업에 참여해 보세요!", rowText(EVENT, R.id.tvNewsBody));

        news.findViewById(R.id.txtTabEvent).performClick();
        // In the event tab the today heading is reused for events and the past section hides and
        // empties.
        runUntil(() -> text(R.id.txtTodaySectionTitle).equals("이벤트") && rows(R.id.layoutTodayNewsList) == 1);
        assertEquals(EVENT, rowText(EVENT, R.id.tvNewsTitle));
        assertEquals(View.GONE, news.findViewById(R.id.txtPastSectionTitle).getVisibility());
        assertEquals(0, rows(R.id.layoutPastNewsList));

        news.findViewById(R.id.txtTabAll).performClick();
        // Back on the all tab, both sections fill again.
        runUntil(() -> rows(R.id.layoutPastNewsList) == 7 && text(R.id.txtTodaySectionTitle).equals("오늘 소식"));
    }

    @Test
    public void aTapMarksTheItemReadAndOpensItThenPullMarksAllReadAndClearsTheBadge() {
        open(new Intent());
        View dot = row("기말고사 대비 특강 안내").findViewById(R.id.viewUnreadDot);
        assertEquals(View.VISIBLE, dot.getVisibility());
        // The tap hides the unread dot at once, before the server has answered.
        assertEquals(NoticeListActivity.class.getName() + " 101 201", opened(tap("기말고사 대비 특강 안내")));
        assertEquals(View.INVISIBLE, dot.getVisibility());
        // The read mark reaches the server asynchronously; item 705 stays unread, so only the
        // tapped item changed.
        runUntil(() -> readOnServer(703) == 1);
        assertEquals(0, readOnServer(705));

        SharedPreferences badge = news.getSharedPreferences("parent_news_local", Context.MODE_PRIVATE);
        badge.edit().putInt("local_unread_count", 3).apply();
        // A pull marks everything read: the local badge count goes to 0 and every feed item reads
        // 1 on the server.
        ScreensTestSupport.pull(news.findViewById(R.id.swipeNews));
        runUntil(() -> badge.getInt("local_unread_count", -1) == 0);
        for (ParentNewsItemDto item : call(api().parentNewsFeed(1, 100)).items) assertEquals(item.title, 1, item.is_read);
        // The reload after the pull shows other rows without their dots too.
        runUntil(() -> row("김민준 학생이 하원했어요").findViewById(R.id.viewUnreadDot).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void leavingBeforeThePullsReadAnswersReloadsNothing() throws Exception {
        ActivityController<NewsActivity> screen = Robolectric.buildActivity(NewsActivity.class).setup();
        news = screen.get();
        runUntil(() -> rows(R.id.layoutPastNewsList) > 0);
        SharedPreferences badge = news.getSharedPreferences("parent_news_local", Context.MODE_PRIVATE);
        badge.edit().putInt("local_unread_count", 3).apply();
        // The baseline is taken after the first load, so any later feed call would raise the
        // count.
        int feeds = AppTestSupport.server().calls("parent/news_feed.php");
        ScreensTestSupport.pull(news.findViewById(R.id.swipeNews));
        screen.pause().stop().destroy();
        // The read request still completes, shown by the badge reset.
        runUntil(() -> badge.getInt("local_unread_count", -1) == 0);
        // Keeps both the main looper and background threads running for about half a second,
        // giving a late reload every chance to reach the server.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(30);
        }
        assertEquals(feeds, AppTestSupport.server().calls("parent/news_feed.php"));
    }

    @Test
    public void anItemOpensByItsKindOrRouteAndAnUnknownOneSaysThereIsNoScreen() {
        // Fallback ids 999/888 would show in any item that used them; items with their own ids
        // must ignore them.
        open(new Intent().putExtra(NewsActivity.EXTRA_FALLBACK_CHILD_PROFILE_ID, 999)
                .putExtra(NewsActivity.EXTRA_FALLBACK_AFFILIATION_ID, 888L).putExtra(NewsActivity.EXTRA_FALLBACK_CHILD_NAME, "민준"));
        Intent event = tap(EVENT);
        // An event with a link opens it through an ACTION_VIEW Intent instead of an activity.
        assertEquals(Intent.ACTION_VIEW + " https://event.example/trial", event.getAction() + " " + event.getDataString());
        Intent tuition = tap("이번 달 교육비 청구서가 도착했어요");
        // A tuition item passes its invoice id and its own notification id.
        assertEquals(TuitionInvoiceActivity.class.getName() + " 401 702", tuition.getComponent().getClassName() + " "
                + tuition.getLongExtra("extra_invoice_id", 0) + " " + tuition.getLongExtra("extra_notification_id", 0));
        assertEquals(NoticeListActivity.class.getName() + " 102 202", opened(tap("영어 말하기 대회 참가 안내")));
        Intent attendance = tap("김민준 학생이 등원했어요");
        assertEquals(AttendanceActivity.class.getName() + " 101 201", opened(attendance));
        // The attendance item keeps its own ids but takes the child's name from the fallback
        // extra.
        assertEquals("민준", attendance.getStringExtra("extra_child_name"));

        // An item with no route starts nothing and only toasts.
        assertNull(tap("별빛 영어학원 등록이 승인되었어요"));
        assertEquals("연결된 화면이 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anItemWithoutIdsTakesThemFromTheIntentThenFromTheLastHomeSelection() {
        // The intent's fallback 102/202 must win over the home selection 101/201 stored next.
        open(new Intent().putExtra(NewsActivity.EXTRA_FALLBACK_CHILD_PROFILE_ID, 102)
                .putExtra(NewsActivity.EXTRA_FALLBACK_AFFILIATION_ID, 202L));
        SharedPreferences home = news.getSharedPreferences("parent_home_selection", Context.MODE_PRIVATE);
        home.edit().putInt("key_last_viewed_child_id", 101).putLong("key_last_viewed_affiliation_id", 201L).apply();
        assertEquals(NoticeListActivity.class.getName() + " 102 202", opened(tap(NOTICE_WITHOUT_IDS)));

        // With no extras, the stored home selection supplies the ids.
        open(new Intent());
        assertEquals(NoticeListActivity.class.getName() + " 101 201", opened(tap(NOTICE_WITHOUT_IDS)));

        // Clearing the selection leaves no ids at all, so the tap only toasts.
        home.edit().clear().apply();
        assertNull(tap(NOTICE_WITHOUT_IDS));
        assertEquals("자녀/소속 정보가 없어 공지사항 화면으로 이동할 수 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    private void open(Intent extras) {
        // setClass keeps the given extras while aiming the Intent at NewsActivity; rows in the
        // past list show the feed has loaded.
        news = Robolectric.buildActivity(NewsActivity.class, extras.setClass(AppTestSupport.app(), NewsActivity.class)).setup().get();
        runUntil(() -> rows(R.id.layoutPastNewsList) > 0);
    }

    private int rows(int list) {
        return ((LinearLayout) news.findViewById(list)).getChildCount();
    }

    private View row(String title) {
        // Searches the today list, then the past list; contentEquals compares against the
        // CharSequence without converting it.
        for (int id : new int[]{R.id.layoutTodayNewsList, R.id.layoutPastNewsList}) {
            LinearLayout list = news.findViewById(id);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (title.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.tvNewsTitle)).getText())) return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the row; gives what the screen started, or null. */
    private Intent tap(String title) {
        row(title).performClick();
        return shadowOf(news).getNextStartedActivity();
    }

    /**
     * Packs class, child id and affiliation id into one string; an Intent with no component, such
     * as ACTION_VIEW, throws here.
     */
    private static String opened(Intent intent) {
        return intent.getComponent().getClassName() + " " + intent.getIntExtra("extra_child_profile_id", 0)
                + " " + intent.getLongExtra("extra_affiliation_id", 0);
    }

    private String rowText(String title, int id) {
        return ((TextView) row(title).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) news.findViewById(id)).getText().toString();
    }

    /**
     * Fetches up to 100 items of page 1 from the server and returns the read flag of the one with
     * this id.
     */
    private static int readOnServer(long id) {
        for (ParentNewsItemDto item : call(api().parentNewsFeed(1, 100)).items) if (item.id == id) return item.is_read;
        throw new AssertionError("no news " + id);
    }
}
