package com.elraren.classcallparent.ui.news;

import static com.elraren.classcallparent.ScreensTestSupport.api;
import static com.elraren.classcallparent.ScreensTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    private NewsActivity news;

    @Before
    public void signIn() {
        AppTestSupport.server();
        AppTestSupport.signInSeedParent();
    }

    @Test
    public void allTabSplitsTodayFromPastAndEventTabShowsEvents() {
        open(null);
        assertEquals("내소식", news.getSupportActionBar().getTitle().toString());
        assertEquals("오늘 소식", text(R.id.txtTodaySectionTitle));
        assertEquals(2, list(R.id.layoutTodayNewsList).getChildCount());
        assertEquals(7, list(R.id.layoutPastNewsList).getChildCount());
        assertEquals("교육비 · 09:10", rowText("이번 달 교육비 청구서가 도착했어요", R.id.tvNewsMeta));
        String eventDay = LocalDate.now().plusDays(5).format(DateTimeFormatter.ofPattern("MM.dd"));
        assertEquals("이벤트 · " + eventDay + " 10:00", rowText("친구와 함께 무료 체험수업", R.id.tvNewsMeta));
        assertEquals("친구와 함께 무료 체험수업에 참여해 보세요!", rowText("친구와 함께 무료 체험수업", R.id.tvNewsBody));
        assertEquals("하원", rowText("김민준 학생이 하원했어요", R.id.tvNewsKind));
        assertEquals(View.GONE, news.findViewById(R.id.cardNewsAd).getVisibility());

        news.findViewById(R.id.txtTabEvent).performClick();
        AppTestSupport.runUntil(() -> text(R.id.txtTodaySectionTitle).equals("이벤트") && list(R.id.layoutTodayNewsList).getChildCount() == 1);
        assertEquals("친구와 함께 무료 체험수업", rowText("친구와 함께 무료 체험수업", R.id.tvNewsTitle));
        assertEquals(Color.parseColor("#2563EB"), ((TextView) news.findViewById(R.id.txtTabEvent)).getCurrentTextColor());
        assertEquals(View.GONE, news.findViewById(R.id.txtPastSectionTitle).getVisibility());
        assertEquals(View.GONE, news.findViewById(R.id.txtPastEmpty).getVisibility());
        assertEquals(0, list(R.id.layoutPastNewsList).getChildCount());

        news.findViewById(R.id.txtTabAll).performClick();
        AppTestSupport.runUntil(() -> list(R.id.layoutPastNewsList).getChildCount() == 7);
        assertEquals("오늘 소식", text(R.id.txtTodaySectionTitle));
    }

    @Test
    public void aTapMarksTheItemReadAndOpensItThenPullMarksAllReadAndClearsTheBadge() {
        open(null);
        View notice = row("기말고사 대비 특강 안내");
        assertEquals(View.VISIBLE, notice.findViewById(R.id.viewUnreadDot).getVisibility());
        notice.performClick();
        assertEquals(View.INVISIBLE, notice.findViewById(R.id.viewUnreadDot).getVisibility());
        Intent opened = shadowOf(news).getNextStartedActivity();
        assertEquals(NoticeListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(101, opened.getIntExtra("extra_child_profile_id", 0));
        assertEquals(201L, opened.getLongExtra("extra_affiliation_id", 0));
        AppTestSupport.runUntil(() -> serverItem(703).is_read == 1);
        assertEquals(0, serverItem(705).is_read);

        news.getSharedPreferences("parent_news_local", Context.MODE_PRIVATE).edit().putInt("local_unread_count", 3).apply();
        ScreensTestSupport.pull(news.findViewById(R.id.swipeNews));
        AppTestSupport.runUntil(() -> news.getSharedPreferences("parent_news_local", Context.MODE_PRIVATE)
                .getInt("local_unread_count", -1) == 0);
        for (ParentNewsItemDto item : call(api().parentNewsFeed(1, 100)).items) assertEquals(item.title, 1, item.is_read);
        AppTestSupport.runUntil(() -> row("김민준 학생이 하원했어요").findViewById(R.id.viewUnreadDot).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void anItemOpensByItsKindOrRouteAndAnUnknownOneSaysThereIsNoScreen() {
        open(new Intent().putExtra(NewsActivity.EXTRA_FALLBACK_CHILD_PROFILE_ID, 999)
                .putExtra(NewsActivity.EXTRA_FALLBACK_AFFILIATION_ID, 888L)
                .putExtra(NewsActivity.EXTRA_FALLBACK_CHILD_NAME, "김민준"));

        row("친구와 함께 무료 체험수업").performClick();
        Intent event = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, event.getAction());
        assertEquals("https://event.example/trial", event.getDataString());

        row("이번 달 교육비 청구서가 도착했어요").performClick();
        Intent tuition = shadowOf(news).getNextStartedActivity();
        assertEquals(TuitionInvoiceActivity.class.getName(), tuition.getComponent().getClassName());
        assertEquals(401L, tuition.getLongExtra("extra_invoice_id", 0));
        assertEquals(702L, tuition.getLongExtra("extra_notification_id", 0));

        row("영어 말하기 대회 참가 안내").performClick();
        Intent notices = shadowOf(news).getNextStartedActivity();
        assertEquals(NoticeListActivity.class.getName(), notices.getComponent().getClassName());
        assertEquals(102, notices.getIntExtra("extra_child_profile_id", 0));
        assertEquals(202L, notices.getLongExtra("extra_affiliation_id", 0));

        row("김민준 학생이 등원했어요").performClick();
        Intent attendance = shadowOf(news).getNextStartedActivity();
        assertEquals(AttendanceActivity.class.getName(), attendance.getComponent().getClassName());
        assertEquals(101, attendance.getIntExtra("extra_child_profile_id", 0));
        assertEquals(201L, attendance.getLongExtra("extra_affiliation_id", 0));
        assertEquals("김민준", attendance.getStringExtra("extra_child_name"));

        row("별빛 영어학원 등록이 승인되었어요").performClick();
        assertEquals("연결된 화면이 없습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(news).getNextStartedActivity());
    }

    @Test
    public void anItemWithoutIdsTakesThemFromTheIntentThenFromTheLastHomeSelection() {
        open(new Intent().putExtra(NewsActivity.EXTRA_FALLBACK_CHILD_PROFILE_ID, 102)
                .putExtra(NewsActivity.EXTRA_FALLBACK_AFFILIATION_ID, 202L));
        news.getSharedPreferences("parent_home_selection", Context.MODE_PRIVATE).edit()
                .putInt("key_last_viewed_child_id", 101).putLong("key_last_viewed_affiliation_id", 201L).apply();
        row("임시 휴원 안내").performClick();
        Intent fromIntent = shadowOf(news).getNextStartedActivity();
        assertEquals(102, fromIntent.getIntExtra("extra_child_profile_id", 0));
        assertEquals(202L, fromIntent.getLongExtra("extra_affiliation_id", 0));

        open(null);
        row("임시 휴원 안내").performClick();
        Intent fromHome = shadowOf(news).getNextStartedActivity();
        assertEquals(NoticeListActivity.class.getName(), fromHome.getComponent().getClassName());
        assertEquals(101, fromHome.getIntExtra("extra_child_profile_id", 0));
        assertEquals(201L, fromHome.getLongExtra("extra_affiliation_id", 0));

        news.getSharedPreferences("parent_home_selection", Context.MODE_PRIVATE).edit().clear().apply();
        row("임시 휴원 안내").performClick();
        assertEquals("자녀/소속 정보가 없어 공지사항 화면으로 이동할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(news).getNextStartedActivity());
        assertFalse(news.isFinishing());
    }

    private void open(Intent extras) {
        Intent intent = new Intent(AppTestSupport.app(), NewsActivity.class);
        if (extras != null) intent.putExtras(extras);
        news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        AppTestSupport.runUntil(() -> list(R.id.layoutPastNewsList).getChildCount() > 0);
    }

    private LinearLayout list(int id) {
        return news.findViewById(id);
    }

    private View row(String title) {
        for (int id : new int[]{R.id.layoutTodayNewsList, R.id.layoutPastNewsList}) {
            LinearLayout list = list(id);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (title.equals(((TextView) row.findViewById(R.id.tvNewsTitle)).getText().toString())) return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private String rowText(String title, int id) {
        return ((TextView) row(title).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) news.findViewById(id)).getText().toString();
    }

    private static ParentNewsItemDto serverItem(long id) {
        for (ParentNewsItemDto item : call(api().parentNewsFeed(1, 100)).items) if (item.id == id) return item;
        throw new AssertionError("no news " + id);
    }
}
