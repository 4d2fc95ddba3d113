/*
 * Shows a parent's news feed, fetched as one page of up to 100 items, either split into today and
 * past sections or, on the event tab, as a single event list, with an optional ad card on top.
 * loadNews fetches the feed; its callback caches the items in currentItems and passes the response
 * to renderNews, which builds one row per item through renderSection and bindNewsRow. Tapping a
 * row marks it read locally and on the server, then routeByNewsItem picks a destination screen
 * from the item's kind and target route. Pull-to-refresh first sends every cached unread id to the
 * read endpoint and only then reloads, so it relies on currentItems having been filled by the last
 * successful load. Child and affiliation ids for navigation come from the item, then from launch
 * extras, then from saved preferences.
 */
package com.elraren.classcallparent.ui.news;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.ParentNewsFeedResponse;
import com.elraren.classcallparent.model.ParentNewsItemDto;
import com.elraren.classcallparent.model.ParentNewsReadRequest;
import com.elraren.classcallparent.model.SimpleApiResponse;
import com.elraren.classcallparent.ui.attendance.AttendanceActivity;
import com.elraren.classcallparent.ui.notice.NoticeListActivity;
import com.elraren.classcallparent.ui.tuition.TuitionInvoiceActivity;
import com.elraren.classcallparent.util.SystemInsetsUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsActivity extends AppCompatActivity {
    /**
     * Optional launch extras. The profile and affiliation ids are used only when a news item lacks
     * its own positive id; the name extra is the only source of the child name passed to the
     * attendance screen.
     */
    public static final String EXTRA_FALLBACK_CHILD_PROFILE_ID = "extra_fallback_child_profile_id";
    public static final String EXTRA_FALLBACK_AFFILIATION_ID = "extra_fallback_affiliation_id";
    public static final String EXTRA_FALLBACK_CHILD_NAME = "extra_fallback_child_name";

    /**
     * Preference file and keys read as the last fallback for child and affiliation ids; a missing
     * key reads as 0, which blocks navigation.
     */
    private static final String PREF_HOME_SELECTION = "parent_home_selection";
    private static final String KEY_LAST_VIEWED_CHILD_ID = "key_last_viewed_child_id";
    private static final String KEY_LAST_VIEWED_AFFILIATION_ID = "key_last_viewed_affiliation_id";

    /**
     * Tab codes; currentTab holds one of these and decides which render path renderNews takes.
     */
    private static final String TAB_ALL = "all";
    private static final String TAB_EVENT = "event";

    private MaterialToolbar toolbarNews;
    private SwipeRefreshLayout swipeNews;

    private TextView txtTabAll;
    private TextView txtTabEvent;
    private TextView txtTodaySectionTitle;
    private TextView txtPastSectionTitle;

    private MaterialCardView cardNewsAd;
    private ImageView imgNewsAd;

    private LinearLayout layoutTodayNewsList;
    private LinearLayout layoutPastNewsList;
    private TextView txtTodayEmpty;
    private TextView txtPastEmpty;

    private ParentApiService api;
    /**
     * The request in flight, kept so a newer load or onDestroy can cancel it.
     */
    private Call<ParentNewsFeedResponse> feedCall;

    private int fallbackChildProfileId = 0;
    private long fallbackAffiliationId = 0L;
    private String fallbackChildName = "";
    private String currentTab = TAB_ALL;

    /**
     * Flat copy of the last successful feed's items, used by pull-to-refresh to find unread ids;
     * cleared on any failed load, and its is_read flags are changed in place by taps and batch
     * reads.
     */
    private final List<ParentNewsItemDto> currentItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        SystemInsetsUtil.applySafeArea(this);

        // Missing extras default to 0 or null; the name is turned into an empty string.
        fallbackChildProfileId = getIntent().getIntExtra(EXTRA_FALLBACK_CHILD_PROFILE_ID, 0);
        fallbackAffiliationId = getIntent().getLongExtra(EXTRA_FALLBACK_AFFILIATION_ID, 0L);
        fallbackChildName = getIntent().getStringExtra(EXTRA_FALLBACK_CHILD_NAME);
        if (fallbackChildName == null) fallbackChildName = "";

        // One service instance serves both the feed call and the read calls.
        api = ApiClient.get(this).create(ParentApiService.class);

        bindViews();
        bindToolbar();
        bindTabs();

        // A refresh gesture goes through the read endpoint before reloading instead of calling
        // loadNews directly.
        swipeNews.setOnRefreshListener(this::markAllUnreadThenReload);

        loadNews();
    }

    /**
     * Cancelling stops the feed callback from touching views after destruction. Read requests
     * already sent are not tracked here; their callbacks skip the reload once the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (feedCall != null) {
            feedCall.cancel();
            feedCall = null;
        }
    }

    private void bindViews() {
        toolbarNews = findViewById(R.id.toolbarNews);
        swipeNews = findViewById(R.id.swipeNews);

        txtTabAll = findViewById(R.id.txtTabAll);
        txtTabEvent = findViewById(R.id.txtTabEvent);
        txtTodaySectionTitle = findViewById(R.id.txtTodaySectionTitle);
        txtPastSectionTitle = findViewById(R.id.txtPastSectionTitle);

        cardNewsAd = findViewById(R.id.cardNewsAd);
        imgNewsAd = findViewById(R.id.imgNewsAd);

        layoutTodayNewsList = findViewById(R.id.layoutTodayNewsList);
        layoutPastNewsList = findViewById(R.id.layoutPastNewsList);
        txtTodayEmpty = findViewById(R.id.txtTodayEmpty);
        txtPastEmpty = findViewById(R.id.txtPastEmpty);
    }

    private void bindToolbar() {
        setSupportActionBar(toolbarNews);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("내소식");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The navigation icon closes this screen.
        toolbarNews.setNavigationOnClickListener(v -> finish());
    }

    private void bindTabs() {
        txtTabAll.setOnClickListener(v -> switchTab(TAB_ALL));
        txtTabEvent.setOnClickListener(v -> switchTab(TAB_EVENT));
        applyTabStyle();
    }

    private void switchTab(String nextTab) {
        // Tapping the active tab again does nothing, so no duplicate request is sent.
        if (TextUtils.isEmpty(nextTab) || nextTab.equals(currentTab)) return;
        currentTab = nextTab;
        applyTabStyle();
        // Each switch refetches the feed rather than rerendering a stored response, since only the
        // item list is cached, not the body.
        loadNews();
    }

    private void applyTabStyle() {
        // With only two tabs, anything other than TAB_ALL is styled as the event tab.
        boolean isAll = TAB_ALL.equals(currentTab);
        txtTabAll.setTextColor(Color.parseColor(isAll ? "#2563EB" : "#9AA0A6"));
        txtTabAll.setTypeface(null, isAll ? Typeface.BOLD : Typeface.NORMAL);
        txtTabEvent.setTextColor(Color.parseColor(isAll ? "#9AA0A6" : "#2563EB"));
        txtTabEvent.setTypeface(null, isAll ? Typeface.NORMAL : Typeface.BOLD);
    }

    private void loadNews() {
        // Only page 1 with a size of 100 is requested.
        swipeNews.setRefreshing(true);
        // Cancelling the older call makes its onFailure run with isCanceled true, which returns
        // early, so a stale request does not clear the list or show an error toast.
        if (feedCall != null) feedCall.cancel();
        feedCall = api.parentNewsFeed(1, 100);
        feedCall.enqueue(new Callback<ParentNewsFeedResponse>() {
            @Override
            public void onResponse(Call<ParentNewsFeedResponse> call, Response<ParentNewsFeedResponse> response) {
                ParentNewsFeedResponse body = response.body();
                // A non-2xx status, an empty body or ok false are handled like an empty feed: the
                // cache is cleared and both sections show their empty text, without a toast.
                if (!response.isSuccessful() || body == null || !body.ok) {
                    currentItems.clear();
                    renderNews(null);
                    swipeNews.setRefreshing(false);
                    return;
                }

                // The cache is filled before rendering; renderNews reads the body itself and does
                // not use currentItems.
                cacheCurrentItems(body);
                renderNews(body);
                swipeNews.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<ParentNewsFeedResponse> call, Throwable t) {
                // Cancellation, from a newer loadNews or from onDestroy, leaves the views
                // untouched.
                if (call.isCanceled()) return;
                currentItems.clear();
                renderNews(null);
                swipeNews.setRefreshing(false);
                Toast.makeText(NewsActivity.this, "내소식을 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Prefers the pre-split today and past lists and falls back to the flat items list only when
     * both are null or empty, the same precedence renderNews uses. Entries of event_items are not
     * added, so pull-to-refresh does not mark them read.
     */
    private void cacheCurrentItems(ParentNewsFeedResponse body) {
        currentItems.clear();
        if (body == null) return;

        if (body.today_items != null && !body.today_items.isEmpty()) {
            currentItems.addAll(body.today_items);
        }
        if (body.past_items != null && !body.past_items.isEmpty()) {
            currentItems.addAll(body.past_items);
        }
        if (currentItems.isEmpty() && body.items != null && !body.items.isEmpty()) {
            currentItems.addAll(body.items);
        }
    }

    /**
     * Skips null entries, non-positive ids and items whose is_read is 1; e.g. ids 5 (unread), 6
     * (read) and 0 (unread) yield [5].
     */
    private List<Long> collectUnreadIds() {
        List<Long> ids = new ArrayList<>();
        for (ParentNewsItemDto item : currentItems) {
            if (item == null) continue;
            if (item.id <= 0) continue;
            if (item.is_read == 1) continue;
            ids.add(item.id);
        }
        return ids;
    }

    // Pull-to-refresh marks every unread item as read before reloading the feed.
    private void markAllUnreadThenReload() {
        List<Long> ids = collectUnreadIds();
        // With nothing to mark, a refresh is a plain reload.
        if (ids.isEmpty()) {
            loadNews();
            return;
        }

        // Keeps the spinner on through the read request as well as the reload that follows it.
        swipeNews.setRefreshing(true);

        ParentNewsReadRequest req = new ParentNewsReadRequest();
        // Batch form: ids carries the list and clicked is 0, unlike markRead, which sends a single
        // notification_id with clicked 1.
        req.ids = ids;
        req.clicked = 0;

        // The feed is reloaded on success, error and failure alike, unless the screen is gone by
        // then. Local is_read flags and the stored unread count are cleared only when the server
        // reports ok.
        api.parentNewsRead(req).enqueue(new Callback<SimpleApiResponse>() {
            @Override
            public void onResponse(Call<SimpleApiResponse> call, Response<SimpleApiResponse> response) {
                SimpleApiResponse body = response.body();
                if (!response.isSuccessful() || body == null || !body.ok) {
                    Toast.makeText(NewsActivity.this, "읽음 처리 중 일부 실패했습니다.", Toast.LENGTH_SHORT).show();
                } else {
                    for (ParentNewsItemDto item : currentItems) {
                        if (item == null || item.id <= 0) continue;
                        // item.id is boxed to Long, so contains compares by value; the lookup is a
                        // linear scan of ids for each item.
                        if (ids.contains(item.id)) {
                            item.is_read = 1;
                        }
                    }
                    // Zeroes the counter outright rather than decrementing it, since every unread
                    // cached item was just sent.
                    clearLocalUnreadCount();
                }
                if (!isDestroyed()) loadNews();
            }

            @Override
            public void onFailure(Call<SimpleApiResponse> call, Throwable t) {
                Toast.makeText(NewsActivity.this, "읽음 처리 실패", Toast.LENGTH_SHORT).show();
                if (!isDestroyed()) loadNews();
            }
        });
    }

    private void clearLocalUnreadCount() {
        // A separate preference file from the home selection; apply writes asynchronously.
        SharedPreferences sp = getSharedPreferences("parent_news_local", MODE_PRIVATE);
        sp.edit().putInt("local_unread_count", 0).apply();
    }

    /**
     * body is null after a failed load; the ad card is then hidden and the sections show their
     * empty text.
     */
    private void renderNews(ParentNewsFeedResponse body) {
        renderAd(body);

        // The event tab uses only event_items and ignores today, past and flat item data.
        if (TAB_EVENT.equals(currentTab)) {
            renderEventTab(body);
            return;
        }

        // Titles and empty texts are reset here because the event tab renames the first title and
        // hides the second.
        if (txtTodaySectionTitle != null) {
            txtTodaySectionTitle.setVisibility(View.VISIBLE);
            txtTodaySectionTitle.setText("오늘 소식");
        }
        if (txtPastSectionTitle != null) {
            txtPastSectionTitle.setVisibility(View.VISIBLE);
            txtPastSectionTitle.setText("지난 소식");
        }
        txtTodayEmpty.setText("오늘 새 소식이 없어요.");
        txtPastEmpty.setText("지난 소식이 없어요.");

        List<ParentNewsItemDto> todayItems = new ArrayList<>();
        List<ParentNewsItemDto> pastItems = new ArrayList<>();

        if (body != null) {
            if (body.today_items != null) todayItems.addAll(body.today_items);
            if (body.past_items != null) pastItems.addAll(body.past_items);

            // The flat items list is used only when neither split list has entries. Each item goes
            // by its trimmed, lowercased bucket, and one without a recognised bucket lands in
            // today only when it is an attendance kind dated today; e.g. bucket " TODAY " goes to
            // today, while an empty bucket with kind NOTICE goes to past.
            if (todayItems.isEmpty() && pastItems.isEmpty() && body.items != null) {
                for (ParentNewsItemDto item : body.items) {
                    String bucket = safe(item.bucket).toLowerCase(Locale.ROOT);
                    if ("today".equals(bucket)) {
                        todayItems.add(item);
                    } else if ("past".equals(bucket)) {
                        pastItems.add(item);
                    } else if (isAttendanceKind(item.kind) && isToday(bestDate(item))) {
                        todayItems.add(item);
                    } else {
                        pastItems.add(item);
                    }
                }
            }
        }

        renderSection(layoutTodayNewsList, txtTodayEmpty, todayItems);
        renderSection(layoutPastNewsList, txtPastEmpty, pastItems);
    }

    /**
     * The layout collapses to one list: the past section is emptied and hidden so rows from the
     * all tab do not linger.
     */
    private void renderEventTab(ParentNewsFeedResponse body) {
        if (txtTodaySectionTitle != null) {
            txtTodaySectionTitle.setVisibility(View.VISIBLE);
            txtTodaySectionTitle.setText("이벤트");
        }
        if (txtPastSectionTitle != null) {
            txtPastSectionTitle.setVisibility(View.GONE);
        }

        layoutPastNewsList.removeAllViews();
        txtPastEmpty.setVisibility(View.GONE);

        txtTodayEmpty.setText("진행 중인 이벤트가 없습니다.");

        List<ParentNewsItemDto> eventItems = new ArrayList<>();
        if (body != null && body.event_items != null) {
            eventItems.addAll(body.event_items);
        }
        renderSection(layoutTodayNewsList, txtTodayEmpty, eventItems);
    }

    private void renderAd(ParentNewsFeedResponse body) {
        // The ad shows only when has_ad is 1 and an image URL is present; otherwise the card is
        // hidden.
        if (body != null && body.has_ad == 1 && !TextUtils.isEmpty(body.ad_image_url)) {
            cardNewsAd.setVisibility(View.VISIBLE);
            Glide.with(this).load(body.ad_image_url).into(imgNewsAd);
            // The listener captures this body, so each render replaces it with the latest link;
            // with no link a tap does nothing, and an error while starting a viewer is swallowed.
            cardNewsAd.setOnClickListener(v -> {
                if (!TextUtils.isEmpty(body.ad_link_url)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(body.ad_link_url)));
                    } catch (Exception ignored) {}
                }
            });
        } else {
            cardNewsAd.setVisibility(View.GONE);
        }
    }

    private void renderSection(LinearLayout layout, TextView emptyText, List<ParentNewsItemDto> items) {
        // Old rows are removed on every render, so repeated loads do not stack duplicates.
        layout.removeAllViews();
        if (items == null || items.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        emptyText.setVisibility(View.GONE);

        LayoutInflater inflater = LayoutInflater.from(this);
        for (ParentNewsItemDto item : items) {
            // Inflated against the container for its layout params but not attached; addView
            // attaches it.
            View row = inflater.inflate(R.layout.item_news, layout, false);
            bindNewsRow(row, item);
            layout.addView(row);
        }
    }

    private void bindNewsRow(View row, ParentNewsItemDto item) {
        MaterialCardView itemCard = row.findViewById(R.id.cardNewsItem);
        View dotUnread = row.findViewById(R.id.viewUnreadDot);
        TextView tvKind = row.findViewById(R.id.tvNewsKind);
        ImageView img = row.findViewById(R.id.imgNewsItem);
        TextView tvTitle = row.findViewById(R.id.tvNewsTitle);
        TextView tvBody = row.findViewById(R.id.tvNewsBody);
        TextView tvMeta = row.findViewById(R.id.tvNewsMeta);

        tvKind.setText(resolveKindLabel(item));
        tvTitle.setText(resolveTitle(item));

        String kind = upper(item.kind);
        String bodyText = resolveBody(item);

        // Only EVENT bodies are parsed as HTML; other bodies are set as plain text, so any markup
        // in them appears literally.
        if ("EVENT".equals(kind)) {
            tvBody.setText(HtmlCompat.fromHtml(bodyText, HtmlCompat.FROM_HTML_MODE_COMPACT));
        } else {
            tvBody.setText(bodyText);
        }

        // safe trims, so a URL of only whitespace counts as empty and hides the image.
        String imageUrl = safe(item.image_url);
        if (!TextUtils.isEmpty(imageUrl)) {
            img.setVisibility(View.VISIBLE);
            Glide.with(this).load(imageUrl).into(img);
        } else {
            img.setVisibility(View.GONE);
        }

        tvMeta.setText(resolveMeta(item));

        applyKindChipStyle(tvKind, item);
        // Only is_read exactly 1 counts as read.
        applyReadState(itemCard, dotUnread, item.is_read == 1);

        // The tap changes the shared DTO, so the read state stays in currentItems until the next
        // load; the server call is sent on every tap, even for items already read, before
        // navigation.
        row.setOnClickListener(v -> {
            if (item.is_read != 1) {
                item.is_read = 1;
                applyReadState(itemCard, dotUnread, true);
            }
            markRead(item.id, 1);
            routeByNewsItem(item);
        });
    }

    private void markRead(long id, int clicked) {
        // Items without a positive id are not reported.
        if (id <= 0) return;

        ParentNewsReadRequest body = new ParentNewsReadRequest();
        body.notification_id = id;
        body.clicked = clicked;

        // The result is not checked; the row already shows as read whatever the server answers.
        api.parentNewsRead(body).enqueue(new Callback<SimpleApiResponse>() {
            @Override
            public void onResponse(Call<SimpleApiResponse> call, Response<SimpleApiResponse> response) {
            }

            @Override
            public void onFailure(Call<SimpleApiResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Rules are checked in order and the first match wins: event, tuition, notice, then
     * attendance. E.g. kind NOTICE with route "attendance/list" opens the notice list, and because
     * contains is used, a route "tuition/refund" with an unknown kind opens the invoice screen.
     */
    private void routeByNewsItem(ParentNewsItemDto item) {
        String routeCode = lower(item.target_route);
        String kind = upper(item.kind);

        if ("EVENT".equals(kind) || routeCode.contains("event")) {
            openEventFromNews(item);
            return;
        }

        if ("TUITION_INVOICE".equals(kind) || "tuition/payment".equals(routeCode) || routeCode.contains("tuition")) {
            openTuitionPaymentFromNews(item);
            return;
        }

        // Any item with a positive notice_id reaches the notice list whatever its kind, unless the
        // event or tuition rule matched first.
        if ("NOTICE".equals(kind) || "notice".equals(routeCode) || "notice/list".equals(routeCode) || item.notice_id > 0) {
            openNoticeListFromNews(item);
            return;
        }

        // The ATTENDANCE_ prefix takes any attendance kind, wider than the four kinds the label,
        // title and bucket helpers know.
        if (kind.startsWith("ATTENDANCE_") || "STUDENT_LOGIN".equals(kind) || "STUDENT_LOGOUT".equals(kind)
                || "attendance".equals(routeCode) || "attendance/list".equals(routeCode) || routeCode.contains("attend")) {
            openAttendanceFromNews(item);
            return;
        }

        Toast.makeText(this, "연결된 화면이 없습니다.", Toast.LENGTH_SHORT).show();
    }

    private void openEventFromNews(ParentNewsItemDto item) {
        String linkUrl = safe(item.link_url);
        // With a link, an error while opening it shows a toast; with none, a placeholder toast is
        // shown.
        if (!TextUtils.isEmpty(linkUrl)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
                return;
            } catch (Exception e) {
                Toast.makeText(this, "이벤트 링크를 열 수 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Toast.makeText(this, "이벤트 상세 화면은 준비 중입니다.", Toast.LENGTH_SHORT).show();
    }

    private void openTuitionPaymentFromNews(ParentNewsItemDto item) {
        Intent intent = new Intent(this, TuitionInvoiceActivity.class);
        // Both values are passed as they are, without any check.
        intent.putExtra("extra_notification_id", item.id);
        intent.putExtra("extra_invoice_id", item.target_id);
        startActivity(intent);
    }

    private void openAttendanceFromNews(ParentNewsItemDto item) {
        int childProfileId = resolveChildProfileId(item);
        long affiliationId = resolveAffiliationId(item);

        // Both ids must be positive after the fallback chain; otherwise a toast is shown and no
        // screen opens.
        if (childProfileId <= 0 || affiliationId <= 0) {
            Toast.makeText(this, "자녀/소속 정보가 없어 출결 화면으로 이동할 수 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, AttendanceActivity.class);
        intent.putExtra("extra_child_profile_id", childProfileId);
        intent.putExtra("extra_affiliation_id", affiliationId);

        String childName = resolveChildName(item);
        if (!TextUtils.isEmpty(childName)) {
            intent.putExtra("extra_child_name", childName);
        }

        startActivity(intent);
    }

    private void openNoticeListFromNews(ParentNewsItemDto item) {
        int childProfileId = resolveChildProfileId(item);
        long affiliationId = resolveAffiliationId(item);

        if (childProfileId <= 0 || affiliationId <= 0) {
            Toast.makeText(this, "자녀/소속 정보가 없어 공지사항 화면으로 이동할 수 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, NoticeListActivity.class);
        intent.putExtra("extra_child_profile_id", childProfileId);
        intent.putExtra("extra_affiliation_id", affiliationId);
        startActivity(intent);
    }

    /**
     * Fallback order: the item's positive id, then the launch extra, then the value saved under
     * KEY_LAST_VIEWED_CHILD_ID, which can itself be 0.
     */
    private int resolveChildProfileId(ParentNewsItemDto item) {
        if (item != null && item.child_profile_id > 0) return item.child_profile_id;
        if (fallbackChildProfileId > 0) return fallbackChildProfileId;
        return getSavedChildProfileId();
    }

    /**
     * Same three-step fallback as resolveChildProfileId, reading the affiliation values.
     */
    private long resolveAffiliationId(ParentNewsItemDto item) {
        if (item != null && item.affiliation_id > 0) return item.affiliation_id;
        if (fallbackAffiliationId > 0) return fallbackAffiliationId;
        return getSavedAffiliationId();
    }

    private String resolveChildName(ParentNewsItemDto item) {
        if (!TextUtils.isEmpty(fallbackChildName)) return fallbackChildName;
        return "";
    }

    private int getSavedChildProfileId() {
        SharedPreferences sp = getSharedPreferences(PREF_HOME_SELECTION, MODE_PRIVATE);
        return sp.getInt(KEY_LAST_VIEWED_CHILD_ID, 0);
    }

    private long getSavedAffiliationId() {
        SharedPreferences sp = getSharedPreferences(PREF_HOME_SELECTION, MODE_PRIVATE);
        return sp.getLong(KEY_LAST_VIEWED_AFFILIATION_ID, 0L);
    }

    /**
     * The dot's background is set on every bind because each row is newly inflated; INVISIBLE
     * rather than GONE keeps the dot's space, so the row layout does not shift when it is read.
     */
    private void applyReadState(MaterialCardView card, View dot, boolean isRead) {
        card.setCardBackgroundColor(Color.parseColor(isRead ? "#FFFFFF" : "#F7FBFF"));
        card.setStrokeColor(Color.parseColor(isRead ? "#E5E7EB" : "#BFDBFE"));
        dot.setVisibility(isRead ? View.INVISIBLE : View.VISIBLE);
        dot.setBackground(makeCircle(Color.parseColor("#2563EB")));
    }

    /**
     * Kinds not matched below, including the login kinds, get the final default style.
     */
    private void applyKindChipStyle(TextView tv, ParentNewsItemDto item) {
        String kind = upper(item.kind);

        int bg;
        int text;

        if ("EVENT".equals(kind)) {
            bg = Color.parseColor("#FDF2F8");
            text = Color.parseColor("#BE185D");
        } else if ("TUITION_INVOICE".equals(kind)) {
            bg = Color.parseColor("#FFF7ED");
            text = Color.parseColor("#C2410C");
        } else if ("NOTICE".equals(kind)) {
            bg = Color.parseColor("#EEF2FF");
            text = Color.parseColor("#4338CA");
        } else if ("ATTENDANCE_LOGOUT".equals(kind) || "STUDENT_LOGOUT".equals(kind)) {
            bg = Color.parseColor("#FFF1F2");
            text = Color.parseColor("#BE123C");
        } else {
            bg = Color.parseColor("#ECFDF5");
            text = Color.parseColor("#047857");
        }

        tv.setTextColor(text);
        tv.setBackground(makePill(bg, bg));
    }

    private GradientDrawable makePill(int fillColor, int strokeColor) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(fillColor);
        // A radius far larger than any chip's height gives fully rounded ends.
        g.setCornerRadius(dp(999));
        g.setStroke(dp(1), strokeColor);
        return g;
    }

    private GradientDrawable makeCircle(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }

    /**
     * Converts dp to pixels, rounded; e.g. 999 dp at density 2.0 is 1998 px.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * A label sent by the server wins; otherwise one is chosen from the kind, with a generic label
     * for unknown kinds.
     */
    private String resolveKindLabel(ParentNewsItemDto item) {
        if (!TextUtils.isEmpty(item.kind_label)) return item.kind_label;

        String kind = upper(item.kind);
        if ("EVENT".equals(kind)) return "이벤트";
        if ("TUITION_INVOICE".equals(kind)) return "교육비";
        if ("NOTICE".equals(kind)) return "공지";
        if ("ATTENDANCE_LOGIN".equals(kind) || "STUDENT_LOGIN".equals(kind)) return "등원";
        if ("ATTENDANCE_LOGOUT".equals(kind) || "STUDENT_LOGOUT".equals(kind)) return "하원";
        return "알림";
    }

    /**
     * A server title wins; EVENT and unknown kinds fall back to the generic title.
     */
    private String resolveTitle(ParentNewsItemDto item) {
        if (!TextUtils.isEmpty(item.title)) return item.title;

        String kind = upper(item.kind);
        if ("TUITION_INVOICE".equals(kind)) return "교육비 청구서";
        if ("NOTICE".equals(kind)) return "새 공지사항";
        if ("ATTENDANCE_LOGIN".equals(kind) || "STUDENT_LOGIN".equals(kind)) return "자녀가 등원했어요";
        if ("ATTENDANCE_LOGOUT".equals(kind) || "STUDENT_LOGOUT".equals(kind)) return "자녀가 하원했어요";
        return "새 알림";
    }

    /**
     * EVENT and unknown kinds get an empty body when the server sent none.
     */
    private String resolveBody(ParentNewsItemDto item) {
        if (!TextUtils.isEmpty(item.body)) return item.body;

        String kind = upper(item.kind);
        if ("TUITION_INVOICE".equals(kind)) return "결제 링크를 눌러 납부를 진행해 주세요.";
        if ("NOTICE".equals(kind)) return "공지사항 목록에서 확인해 주세요.";
        if ("ATTENDANCE_LOGIN".equals(kind) || "STUDENT_LOGIN".equals(kind)
                || "ATTENDANCE_LOGOUT".equals(kind) || "STUDENT_LOGOUT".equals(kind)) {
            return "출결 화면에서 확인할 수 있어요.";
        }
        return "";
    }

    /**
     * The kind label, a separator and the formatted time; with no date the text ends with the
     * separator.
     */
    private String resolveMeta(ParentNewsItemDto item) {
        String when = formatWhen(bestDate(item));
        return resolveKindLabel(item) + " · " + when;
    }

    /**
     * event_at is preferred over created_at; neither is parsed here.
     */
    private String bestDate(ParentNewsItemDto item) {
        if (!TextUtils.isEmpty(item.event_at)) return item.event_at;
        return safe(item.created_at);
    }

    /**
     * Compares the first 10 characters, taken as yyyy-MM-dd, with the device's current date in its
     * default time zone; the locale affects only formatting. Values shorter than 10 characters
     * never count as today.
     */
    private boolean isToday(String dateTime) {
        if (TextUtils.isEmpty(dateTime) || dateTime.length() < 10) return false;
        String ymd = dateTime.substring(0, 10);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(new Date());
        return today.equals(ymd);
    }

    /**
     * Values of 16 characters or more are read by position as yyyy-MM-dd, one separator, then
     * HH:mm: today's dates show only HH:mm, other days show MM.dd HH:mm, and a date that does not
     * split into three parts shows the raw date and time. Shorter values are returned unchanged.
     */
    private String formatWhen(String value) {
        if (TextUtils.isEmpty(value)) return "";
        if (value.length() >= 16) {
            String ymd = value.substring(0, 10);
            String hm = value.substring(11, 16);
            if (isToday(value)) return hm;

            try {
                String[] parts = ymd.split("-");
                if (parts.length == 3) return parts[1] + "." + parts[2] + " " + hm;
            } catch (Exception ignored) {}

            return ymd + " " + hm;
        }
        return value;
    }

    /**
     * Null becomes empty and surrounding whitespace is trimmed, so upper and lower do not return
     * null either.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private String upper(String value) {
        return safe(value).toUpperCase(Locale.ROOT);
    }

    private String lower(String value) {
        return safe(value).toLowerCase(Locale.ROOT);
    }

    /**
     * The four kinds that decide the today bucket for flat items without a recognised bucket.
     */
    private boolean isAttendanceKind(String kind) {
        String value = safe(kind).toUpperCase(Locale.ROOT);
        return "ATTENDANCE_LOGIN".equals(value)
                || "ATTENDANCE_LOGOUT".equals(value)
                || "STUDENT_LOGIN".equals(value)
                || "STUDENT_LOGOUT".equals(value);
    }
}
