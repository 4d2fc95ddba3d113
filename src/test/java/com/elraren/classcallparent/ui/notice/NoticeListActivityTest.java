/*
 * Opens NoticeListActivity for child 101 at affiliation 201 and checks its RecyclerView rows, the
 * pull-to-refresh reload and the detail screen a row opens. Setup waits until the adapter holds
 * the two seeded notices. row() forces a measure and layout so view holders exist before they are
 * looked up.
 */
package com.elraren.classcallparent.ui.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.ScreensTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class NoticeListActivityTest {

    private NoticeListActivity list;
    private RecyclerView recycler;

    @Before
    public void openTheAcademysNotices() {
        AppTestSupport.server();
        AppTestSupport.signInSeedParent();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeListActivity.class)
                .putExtra(NoticeListActivity.EXTRA_CHILD_PROFILE_ID, 101)
                .putExtra(NoticeListActivity.EXTRA_AFFILIATION_ID, 201L);
        list = Robolectric.buildActivity(NoticeListActivity.class, intent).setup().get();
        recycler = list.findViewById(R.id.recycler);
        // The notices load asynchronously, so wait for the adapter count rather than reading rows
        // right away.
        AppTestSupport.runUntil(() -> recycler.getAdapter().getItemCount() == 2);
    }

    @Test
    public void listShowsTheAcademysNoticesAndPullReloadsThem() {
        assertEquals("기말고사 대비 특강 안내", rowText(0, R.id.tvTitle));
        // Meta joins yesterday's date, the time and the view count.
        assertEquals(LocalDate.now().minusDays(1) + " 11:00 · 조회 42", rowText(0, R.id.tvMeta));
        // Only the first notice carries the new badge; the second's is gone rather than invisible.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.tvNewBadge).getVisibility());
        assertEquals("임시 휴원 안내", rowText(1, R.id.tvTitle));
        assertEquals(View.GONE, row(1).findViewById(R.id.tvNewBadge).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.txtEmpty).getVisibility());

        ((NoticeListAdapter) recycler.getAdapter()).submitList(null);
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe);
        ScreensTestSupport.pull(swipe);
        // The spinner must also have stopped, proving the refresh finished.
        AppTestSupport.runUntil(() -> recycler.getAdapter().getItemCount() == 2 && !swipe.isRefreshing());
        assertEquals("기말고사 대비 특강 안내", rowText(0, R.id.tvTitle));
    }

    @Test
    public void tappingANoticeOpensItsDetail() {
        row(0).performClick();
        // follow opens the Intent the row tap started, so the detail gets the same extras the list
        // sent.
        NoticeDetailActivity detail = AppTestSupport.follow(list);

        assertEquals("공지", text(detail, R.id.tvNoticeDetailCategory));
        assertEquals("기말고사 대비 특강 안내", text(detail, R.id.tvNoticeDetailTitle));
        assertEquals(LocalDate.now().minusDays(1) + " 11:00 · 조회 42", text(detail, R.id.tvNoticeDetailMeta));
        assertEquals("다음 주부터 2주간 기말고사 대비 특강을 진행합니다.\n시간: 평일 18:00~19:30\n신청은 상담방으로 남겨 주세요.",
                text(detail, R.id.tvNoticeDetailContent));
        // The seed notice has no image, so the image view is gone.
        assertEquals(View.GONE, detail.findViewById(R.id.ivNoticeDetailImage).getVisibility());
        assertEquals("공지사항", detail.getSupportActionBar().getTitle().toString());
        assertFalse(detail.isFinishing());
    }

    /**
     * Until a layout pass runs, findViewHolderForAdapterPosition returns null; a 1080x1920 pass is
     * large enough to lay out both rows.
     */
    private View row(int position) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private static String text(NoticeDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }
}
