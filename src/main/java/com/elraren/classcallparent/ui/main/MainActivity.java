/*
 * Home screen for a logged-in parent. loadChildren fetches the child list and picks one child:
 * first the child asked for by an intent, then the child saved in ParentPrefs, then the first in
 * the list. selectChild resolves that child's affiliation, saves the choice, redraws the drawer,
 * and starts loadSummary for the academy, class, today's attendance and notices. The list is
 * fetched again after onNewIntent, after an in-app refresh broadcast received between onStart and
 * onStop, and after the add or edit child screens return RESULT_OK. The unread badge is read from
 * local preferences, and the other screens are opened with the current child and affiliation ids
 * as extras.
 */
package com.elraren.classcallparent.ui.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.MainHomeSummaryResponse;
import com.elraren.classcallparent.model.ParentAuthResponse;
import com.elraren.classcallparent.model.ParentChildProfileDto;
import com.elraren.classcallparent.model.ParentNoticeDto;
import com.elraren.classcallparent.model.SimpleApiResponse;
import com.elraren.classcallparent.pref.ParentPrefs;
import com.elraren.classcallparent.push.ParentFcmRegistrar;
import com.elraren.classcallparent.ui.attendance.AttendanceActivity;
import com.elraren.classcallparent.ui.cctalk.CCTalkRoomListActivity;
import com.elraren.classcallparent.ui.child.AddChildActivity;
import com.elraren.classcallparent.ui.child.ChildEditActivity;
import com.elraren.classcallparent.ui.login.LoginActivity;
import com.elraren.classcallparent.ui.news.NewsActivity;
import com.elraren.classcallparent.ui.notice.NoticeListActivity;
import com.elraren.classcallparent.util.SystemInsetsUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 홈: 자녀 목록(me.php)과 선택 자녀의 학원·오늘 출결·최근 공지(home_summary), 내소식 배지, 각 화면으로 가는 입구.
 * 푸시(onNewIntent)와 ACTION_PARENT_HOME_REFRESH 방송에 다시 불러온다.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The receiver is registered with this action only; no other broadcast reaches
     * homeRefreshReceiver.
     */
    private static final String ACTION_PARENT_HOME_REFRESH = "com.elraren.classcallparent.ACTION_PARENT_HOME_REFRESH";

    // NewsActivity와 푸시 서비스가 읽는 마지막 선택 (getInt / getLong)
    private static final String PREF_HOME_SELECTION = "parent_home_selection";
    /**
     * Both keys are written on every selection of a non-null child; the affiliation is the one
     * already resolved and may be 0.
     */
    private static final String KEY_LAST_VIEWED_CHILD_ID = "key_last_viewed_child_id";
    private static final String KEY_LAST_VIEWED_AFFILIATION_ID = "key_last_viewed_affiliation_id";

    // 푸시 서비스가 올리고 NewsActivity가 0으로 되돌리는 읽지 않은 수
    private static final String PREF_NEWS_LOCAL = "parent_news_local";
    /**
     * Read by refreshBadge; this class reads the value only and never writes it.
     */
    private static final String KEY_LOCAL_UNREAD_COUNT = "local_unread_count";

    private ParentPrefs prefs;
    private ParentApiService api;

    private TextView txtSelectedChildName;
    private TextView txtNotificationBadge;
    private TextView txtAcademyName;
    private TextView txtClassName;
    private TextView txtTodayAttendanceTitle;
    private LinearLayout drawerChildListContainer;
    private LinearLayout layoutLatestNoticeList;

    /**
     * Replaced on each successful list reply; it is never null, and an empty reply becomes an
     * empty list.
     */
    private List<ParentChildProfileDto> children = new ArrayList<>();
    /**
     * Always an element of children, or null, because the drawer highlight compares by reference.
     */
    private ParentChildProfileDto selectedChild;
    /**
     * 0 when there is no child or the child has no affiliation; openAttendance refuses to open in
     * that case.
     */
    private long selectedAffiliationId;

    // 푸시나 방송이 고른 자녀/소속: 다음 목록 응답에서 한 번 쓴다
    private int requestedChildId;
    /**
     * Both are reset to 0 once a list reply uses them, so later refreshes fall back to the saved
     * child.
     */
    private long requestedAffiliationId;

    /**
     * Held so a new selection cancels the summary request for the previous child.
     */
    private Call<MainHomeSummaryResponse> summaryCall;

    // 자녀 추가/수정이 RESULT_OK로 돌아오면 자녀 목록을 다시 부른다
    private final ActivityResultLauncher<Intent> childLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Any other result, such as a cancel, leaves the current list as it is.
                if (result.getResultCode() == RESULT_OK) loadChildren();
            });

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts sent while the screen is
     * stopped are missed; onResume still refreshes the badge.
     */
    private final BroadcastReceiver homeRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshBadge();
            // The request is taken before loadChildren so the reply can pick the child named in
            // the broadcast.
            takeRequest(intent);
            loadChildren();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new ParentPrefs(this);
        // 푸시로 열리면 로그인 화면의 토큰 확인을 거치지 않는다
        if (!prefs.isLoggedIn()) {
            // finish() inside onCreate skips onStart and onStop, so the receiver is never
            // registered and the views that the other methods use are never looked up.
            goLogin();
            return;
        }

        setContentView(R.layout.activity_main);
        SystemInsetsUtil.applySafeArea(this);

        api = ApiClient.get(this).create(ParentApiService.class);

        txtSelectedChildName = findViewById(R.id.txtSelectedChildName);
        txtNotificationBadge = findViewById(R.id.txtNotificationBadge);
        txtAcademyName = findViewById(R.id.txtAcademyName);
        txtClassName = findViewById(R.id.txtClassName);
        txtTodayAttendanceTitle = findViewById(R.id.txtTodayAttendanceTitle);
        drawerChildListContainer = findViewById(R.id.drawerChildListContainer);
        layoutLatestNoticeList = findViewById(R.id.layoutLatestNoticeList);

        findViewById(R.id.btnNotification).setOnClickListener(v -> openNews());
        findViewById(R.id.btnDrawerLogout).setOnClickListener(v -> logout());
        findViewById(R.id.layoutHeaderChildInfo).setOnClickListener(v -> openChildEdit());
        findViewById(R.id.btnDrawerAddChild).setOnClickListener(v ->
                childLauncher.launch(new Intent(this, AddChildActivity.class)));
        findViewById(R.id.btnDrawerFamilyInvite).setOnClickListener(v ->
                startActivity(new Intent(this, FamilyInviteActivity.class)));
        findViewById(R.id.btnBottomAttendance).setOnClickListener(v -> openAttendance());
        findViewById(R.id.btnBottomCCTalk).setOnClickListener(v -> openCCTalk());
        findViewById(R.id.btnBottomMore).setOnClickListener(v -> openMore());

        // Reads the launch intent before the first list request, so a screen opened from a push
        // lands on the child it names.
        takeRequest(getIntent());
        loadChildren();

        ParentFcmRegistrar.syncNow(this);
        askNotificationPermission();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this newer intent instead of the one from
        // launch.
        setIntent(intent);
        takeRequest(intent);
        loadChildren();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(ACTION_PARENT_HOME_REFRESH);
        // On API 33 and later the receiver is registered as not exported, so other apps cannot
        // trigger a reload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(homeRefreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(homeRefreshReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(homeRefreshReceiver);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so a count changed elsewhere shows up without a
        // reload.
        refreshBadge();
    }

    private void takeRequest(Intent intent) {
        // A missing or non-positive id leaves any earlier request in place.
        int childId = intent.getIntExtra("extra_child_profile_id", 0);
        if (childId > 0) {
            requestedChildId = childId;
            // A missing affiliation gives 0, which pickAffiliationId treats as no preference.
            requestedAffiliationId = intent.getLongExtra("extra_affiliation_id", 0L);
        }
    }

    private void loadChildren() {
        api.authMe().enqueue(new Callback<ParentAuthResponse>() {
            @Override
            public void onResponse(Call<ParentAuthResponse> call, Response<ParentAuthResponse> response) {
                ParentAuthResponse res = response.body();
                if (!response.isSuccessful() || res == null || !res.ok) {
                    Toast.makeText(MainActivity.this, "자녀 정보를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A null list from the server becomes empty, so pick ends up null and the screen
                // shows that no child is registered.
                children = res.childProfiles != null ? res.childProfiles : new ArrayList<>();

                // 푸시가 고른 자녀, 저장된 선택 자녀, 첫 자녀 순
                ParentChildProfileDto pick = findChild(requestedChildId);
                if (pick == null) pick = findChild(prefs.getSelectedChildId());
                if (pick == null && !children.isEmpty()) pick = children.get(0);
                // Copied before the fields are reset, since selectChild needs the value.
                long preferredAffiliationId = requestedAffiliationId;
                requestedChildId = 0;
                requestedAffiliationId = 0L;
                // pick is null only when the list is empty; selectChild then clears the header and
                // summary.
                selectChild(pick, preferredAffiliationId);
            }

            @Override
            public void onFailure(Call<ParentAuthResponse> call, Throwable t) {
                Toast.makeText(MainActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private ParentChildProfileDto findChild(int childId) {
        for (ParentChildProfileDto child : children) {
            // A non-positive id never matches, so findChild(0) returns null and the next fallback
            // applies.
            if (childId > 0 && child.id == childId) return child;
        }
        return null;
    }

    private void selectChild(ParentChildProfileDto child, long preferredAffiliationId) {
        selectedChild = child;
        // A preferred affiliation that this child lacks is ignored rather than kept.
        selectedAffiliationId = child != null ? pickAffiliationId(child, preferredAffiliationId) : 0L;
        if (child != null) {
            // Saves the choice in ParentPrefs, where loadChildren's second fallback looks up the
            // selected child id on the next reply.
            prefs.setSelectedChild(child.id, child.name != null ? child.name : "");
            getSharedPreferences(PREF_HOME_SELECTION, MODE_PRIVATE).edit()
                    .putInt(KEY_LAST_VIEWED_CHILD_ID, child.id)
                    .putLong(KEY_LAST_VIEWED_AFFILIATION_ID, selectedAffiliationId)
                    .apply();
        }
        // The drawer is redrawn before the summary request, so the highlight moves at once.
        renderChildren();
        loadSummary();
    }

    /**
     * 요청된 소속이 자녀에게 있으면 그것, 없으면 대표(is_primary) 소속, 그다음 첫 소속, 소속이 없으면 0.
     */
    private long pickAffiliationId(ParentChildProfileDto child, long preferredAffiliationId) {
        // With affiliations [id 7, not primary] and [id 9, isPrimary 1]: preferred 7 gives 7,
        // preferred 0 or 5 gives 9, and with neither marked primary the result would be 7.
        if (child.affiliations == null || child.affiliations.isEmpty()) return 0L;
        for (ParentChildProfileDto.AffiliationDto a : child.affiliations) {
            if (preferredAffiliationId > 0 && a.id == preferredAffiliationId) return a.id;
        }
        for (ParentChildProfileDto.AffiliationDto a : child.affiliations) {
            if (a.isPrimary == 1) return a.id;
        }
        return child.affiliations.get(0).id;
    }

    private void renderChildren() {
        txtSelectedChildName.setText(selectedChild != null ? selectedChild.name : "등록된 자녀가 없습니다.");
        // The whole drawer list is rebuilt on every selection, so there are no stale rows or
        // listeners.
        drawerChildListContainer.removeAllViews();
        for (ParentChildProfileDto child : children) {
            TextView row = (TextView) getLayoutInflater()
                    .inflate(R.layout.item_child_profile, drawerChildListContainer, false);
            row.setText(child.name);
            // Reference equality works because selectedChild always comes from the current
            // children list.
            row.setBackgroundColor(child == selectedChild ? 0xFFDBEAFE : 0xFFFFFFFF);
            // A drawer tap passes no preferred affiliation, so the primary or first one is used.
            row.setOnClickListener(v -> selectChild(child, 0L));
            drawerChildListContainer.addView(row);
        }
    }

    private void loadSummary() {
        // Cancelling keeps a late reply for the previous child from filling the fields for the new
        // one.
        if (summaryCall != null) summaryCall.cancel();
        txtAcademyName.setText("");
        txtClassName.setText("");
        txtTodayAttendanceTitle.setText("");
        // The fields are cleared first, so with no child, or on an error reply, the card stays
        // blank.
        layoutLatestNoticeList.removeAllViews();
        if (selectedChild == null) return;

        summaryCall = api.homeSummary(selectedChild.id, selectedAffiliationId);
        summaryCall.enqueue(new Callback<MainHomeSummaryResponse>() {
            @Override
            public void onResponse(Call<MainHomeSummaryResponse> call, Response<MainHomeSummaryResponse> response) {
                MainHomeSummaryResponse res = response.body();
                if (!response.isSuccessful() || res == null || !res.ok) {
                    Toast.makeText(MainActivity.this, "홈 정보를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
                showSummary(res);
            }

            @Override
            public void onFailure(Call<MainHomeSummaryResponse> call, Throwable t) {
                // A cancelled call means another child was chosen, so no error is shown for it.
                if (call.isCanceled()) return;
                Toast.makeText(MainActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showSummary(MainHomeSummaryResponse res) {
        MainHomeSummaryResponse.Affiliation aff = res.affiliation;
        // A null affiliation shows the no-academy message; a present one with a null name shows
        // blank text.
        txtAcademyName.setText(aff != null ? aff.academyName : "연결된 학원이 없습니다.");
        txtClassName.setText(aff != null ? aff.classGroupName : "");

        MainHomeSummaryResponse.TodayAttendance att = res.todayAttendance;
        txtTodayAttendanceTitle.setText(att != null ? att.displayText : "오늘 출결 정보가 없습니다.");

        if (res.latestNotices == null) return;
        for (ParentNoticeDto notice : res.latestNotices) {
            View row = getLayoutInflater().inflate(R.layout.item_home_notice, layoutLatestNoticeList, false);
            ((TextView) row.findViewById(R.id.tvHomeNoticeTitle)).setText(notice.title);
            // Keeps the first ten characters, the date part of a "yyyy-MM-dd HH:mm:ss" value; a
            // shorter string is kept whole.
            String date = notice.createdAt != null ? notice.createdAt.substring(0, Math.min(10, notice.createdAt.length())) : "";
            ((TextView) row.findViewById(R.id.tvHomeNoticeMeta)).setText(orDash(notice.category) + " · " + date);
            // Each row opens the notice list for the current child, not the tapped notice itself.
            row.setOnClickListener(v -> openNotices());
            layoutLatestNoticeList.addView(row);
        }
    }

    private void refreshBadge() {
        int unread = getSharedPreferences(PREF_NEWS_LOCAL, MODE_PRIVATE).getInt(KEY_LOCAL_UNREAD_COUNT, 0);
        // Counts above 99 are capped in the text: 150 shows "99+", and 0 hides the badge
        // altogether.
        txtNotificationBadge.setText(unread > 99 ? "99+" : String.valueOf(unread));
        txtNotificationBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    private int selectedChildId() {
        // 0 means no child is selected; the screens opened below receive it as is.
        return selectedChild != null ? selectedChild.id : 0;
    }

    private String selectedChildName() {
        return selectedChild != null && selectedChild.name != null ? selectedChild.name : "";
    }

    private void openNews() {
        Intent intent = new Intent(this, NewsActivity.class);
        intent.putExtra(NewsActivity.EXTRA_FALLBACK_CHILD_PROFILE_ID, selectedChildId());
        intent.putExtra(NewsActivity.EXTRA_FALLBACK_AFFILIATION_ID, selectedAffiliationId);
        intent.putExtra(NewsActivity.EXTRA_FALLBACK_CHILD_NAME, selectedChildName());
        startActivity(intent);
    }

    private void openNotices() {
        Intent intent = new Intent(this, NoticeListActivity.class);
        intent.putExtra(NoticeListActivity.EXTRA_CHILD_PROFILE_ID, selectedChildId());
        intent.putExtra(NoticeListActivity.EXTRA_AFFILIATION_ID, selectedAffiliationId);
        startActivity(intent);
    }

    private void openAttendance() {
        // Attendance needs both ids to be positive, unlike the other screens, which are opened
        // even with zeros.
        if (selectedChildId() <= 0 || selectedAffiliationId <= 0) {
            Toast.makeText(this, "자녀/소속 정보가 없어 출결 화면으로 이동할 수 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, AttendanceActivity.class);
        intent.putExtra("extra_child_profile_id", selectedChildId());
        intent.putExtra("extra_affiliation_id", selectedAffiliationId);
        intent.putExtra("extra_child_name", selectedChildName());
        startActivity(intent);
    }

    private void openCCTalk() {
        Intent intent = new Intent(this, CCTalkRoomListActivity.class);
        intent.putExtra(CCTalkRoomListActivity.EXTRA_CHILD_PROFILE_ID, selectedChildId());
        intent.putExtra(CCTalkRoomListActivity.EXTRA_AFFILIATION_ID, selectedAffiliationId);
        intent.putExtra(CCTalkRoomListActivity.EXTRA_CHILD_NAME, selectedChildName());
        startActivity(intent);
    }

    private void openMore() {
        Intent intent = new Intent(this, MoreMenuActivity.class);
        intent.putExtra(MoreMenuActivity.EXTRA_CHILD_PROFILE_ID, selectedChildId());
        intent.putExtra(MoreMenuActivity.EXTRA_AFFILIATION_ID, selectedAffiliationId);
        intent.putExtra(MoreMenuActivity.EXTRA_CHILD_NAME, selectedChildName());
        startActivity(intent);
    }

    private void openChildEdit() {
        if (selectedChild == null) return;
        ParentChildProfileDto c = selectedChild;
        Intent intent = new Intent(this, ChildEditActivity.class);
        intent.putExtra(ChildEditActivity.EXTRA_CHILD_PROFILE_ID, c.id);
        intent.putExtra(ChildEditActivity.EXTRA_CHILD_NAME, c.name);
        intent.putExtra(ChildEditActivity.EXTRA_CHILD_BIRTHDATE, c.birthdate);
        intent.putExtra(ChildEditActivity.EXTRA_CHILD_GENDER, c.gender);
        // The first non-null of two school fields is passed, and the same is done for grade on the
        // next line.
        intent.putExtra(ChildEditActivity.EXTRA_CHILD_SCHOOL, c.school != null ? c.school : c.schoolName);
        intent.putExtra(ChildEditActivity.EXTRA_CHILD_GRADE, c.gradeLabel != null ? c.gradeLabel : c.grade);
        intent.putExtra(ChildEditActivity.EXTRA_CHILD_PHOTO_URL, c.profileImageUrl);
        // Started through childLauncher so that an edit that returns RESULT_OK reloads the list.
        childLauncher.launch(intent);
    }

    private void askNotificationPermission() {
        // Below API 33 notifications need no runtime permission, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
        }
    }

    private void logout() {
        // 토큰은 요청 헤더에 실려야 하므로 응답 뒤에 지운다
        api.authLogout().enqueue(new Callback<SimpleApiResponse>() {
            @Override
            public void onResponse(Call<SimpleApiResponse> call, Response<SimpleApiResponse> response) {
                // Local sign-out happens on success, on an error reply, and on network failure
                // alike.
                prefs.clear();
                goLogin();
            }

            @Override
            public void onFailure(Call<SimpleApiResponse> call, Throwable t) {
                prefs.clear();
                goLogin();
            }
        });
    }

    private void goLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Clears the task so Back from the login screen cannot return to this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Blank or whitespace-only text becomes "-".
     */
    private static String orDash(String s) {
        return s == null || s.trim().isEmpty() ? "-" : s;
    }
}
