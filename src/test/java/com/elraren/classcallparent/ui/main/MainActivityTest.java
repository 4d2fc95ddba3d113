/*
 * Drives MainActivity under Robolectric against the test server that AppTestSupport signs the seed
 * parent into, checking what the home screen loads and where each of its controls leads. Every
 * test starts signed in with the notification permission granted, and a test that needs a
 * first-run state denies it again. The helpers open a home and wait until the academy name is
 * filled, which shows the asynchronous load has landed, and click views while capturing the Intent
 * they start. The chosen child and affiliation are read back from the "parent_home_selection"
 * preferences to check that a selection outlives one home instance.
 */
package com.elraren.classcallparent.ui.main;

import static com.elraren.classcallparent.AppTestSupport.app;
import static com.elraren.classcallparent.AppTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.ParentChildCreateRequest;
import com.elraren.classcallparent.pref.ParentPrefs;
import com.elraren.classcallparent.push.ParentFirebaseMessagingService;
import com.elraren.classcallparent.ui.attendance.AttendanceActivity;
import com.elraren.classcallparent.ui.cctalk.CCTalkRoomListActivity;
import com.elraren.classcallparent.ui.child.AddChildActivity;
import com.elraren.classcallparent.ui.child.ChildEditActivity;
import com.elraren.classcallparent.ui.login.LoginActivity;
import com.elraren.classcallparent.ui.news.NewsActivity;
import com.elraren.classcallparent.ui.notice.NoticeListActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before each test, so every home opens with a session and no test but the first-run one
     * expects a permission request.
     */
    @Before
    public void signIn() {
        AppTestSupport.signInSeedParent();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // granted on an earlier run
    }

    /**
     * Reads a TextView's text by id; the cast throws ClassCastException if the id names another
     * kind of view, so use it only for text views.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Same read, scoped to one inflated row, since rows such as the notice items reuse the same
     * child ids.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The preferences file the home writes its last viewed child and affiliation to; reads use a
     * default of 0, or -1 where 0 is itself the expected value.
     */
    private static SharedPreferences selection() {
        return app().getSharedPreferences("parent_home_selection", Context.MODE_PRIVATE);
    }

    /**
     * setup() runs create through resume, but the home data arrives asynchronously, so the helper
     * waits for a non-empty academy name before returning the activity.
     */
    private static MainActivity openHome(ActivityController<MainActivity> controller) {
        MainActivity home = controller.setup().get();
        runUntil(() -> !text(home, R.id.txtAcademyName).isEmpty());
        return home;
    }

    /**
     * getNextStartedActivity pops the launch it returns, so consecutive clicks each see only their
     * own Intent; a click that starts nothing fails here.
     */
    private static Intent click(Activity activity, View view) {
        view.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next != null);
        return next;
    }

    private static ViewGroup childRows(Activity home) {
        return home.findViewById(R.id.drawerChildListContainer);
    }

    /**
     * Drawer rows are bare TextViews holding a child's name; a missing name fails the test with an
     * AssertionError instead of returning null.
     */
    private static View childRow(Activity home, String name) {
        ViewGroup rows = childRows(home);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(name)) return rows.getChildAt(i);
        }
        throw new AssertionError("no child row " + name);
    }

    /**
     * Denies the permission first so the home must request it, then enters through the real login
     * screen and follows the Intent it starts.
     */
    @Test
    public void afterLogInHomeShowsTheSelectedChildsAcademyAttendanceAndNotices() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS); // a first run
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Login starts the home only after its asynchronous sign-in call returns, so wait for a
        // started Intent before following it.
        runUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity home = AppTestSupport.follow(login);
        runUntil(() -> !text(home, R.id.txtAcademyName).isEmpty());

        assertEquals("김민준", text(home, R.id.txtSelectedChildName));
        // Looking up the row is itself the check that the second child is listed in the drawer.
        childRow(home, "김서연");
        assertEquals("해오름 수학학원", text(home, R.id.txtAcademyName));
        assertEquals("초4 심화반", text(home, R.id.txtClassName));
        assertFalse(text(home, R.id.txtTodayAttendanceTitle).isEmpty());
        ViewGroup notices = home.findViewById(R.id.layoutLatestNoticeList);
        assertEquals(2, notices.getChildCount());
        assertEquals("기말고사 대비 특강 안내", text(notices.getChildAt(0), R.id.tvHomeNoticeTitle));
        // No unread count is stored, so the badge stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.txtNotificationBadge).getVisibility());

        // Opening the home records the primary selection: child 101 with affiliation 201.
        assertEquals(101, selection().getInt("key_last_viewed_child_id", 0));
        assertEquals(201L, selection().getLong("key_last_viewed_affiliation_id", 0));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Switching children from the drawer must persist the choice so a later home opens on it.
     */
    @Test
    public void choosingAnotherChildWritesTheSelectionAndReloadsHome() {
        MainActivity home = openHome(Robolectric.buildActivity(MainActivity.class));

        childRow(home, "김서연").performClick();
        // The tap only starts a reload, so wait until the second child's academy is shown.
        runUntil(() -> text(home, R.id.txtAcademyName).equals("별빛 영어학원"));

        assertEquals("김서연", text(home, R.id.txtSelectedChildName));
        assertEquals("파닉스 A반", text(home, R.id.txtClassName));
        // The choice is written both to ParentPrefs and to the home selection file.
        assertEquals(102, new ParentPrefs(app()).getSelectedChildId());
        assertEquals(102, selection().getInt("key_last_viewed_child_id", 0));
        assertEquals(202L, selection().getLong("key_last_viewed_affiliation_id", 0));

        // the next home opens on the chosen child
        MainActivity next = openHome(Robolectric.buildActivity(MainActivity.class));
        assertEquals("별빛 영어학원", text(next, R.id.txtAcademyName));
    }

    @Test
    public void eachEntryOpensItsScreenWithTheSelectedChild() {
        // Seeding the count before the home opens shows it is read at startup: 3 stored appears as
        // "3" on a visible badge.
        app().getSharedPreferences("parent_news_local", Context.MODE_PRIVATE).edit().putInt("local_unread_count", 3).apply();
        MainActivity home = openHome(Robolectric.buildActivity(MainActivity.class));
        assertEquals("3", text(home, R.id.txtNotificationBadge));
        assertEquals(View.VISIBLE, home.findViewById(R.id.txtNotificationBadge).getVisibility());

        // Each entry passes the current selection 101/201, plus the child's name where the target
        // screen shows it.
        Intent news = click(home, home.findViewById(R.id.btnNotification));
        assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
        assertEquals(101, news.getIntExtra(NewsActivity.EXTRA_FALLBACK_CHILD_PROFILE_ID, 0));
        assertEquals(201L, news.getLongExtra(NewsActivity.EXTRA_FALLBACK_AFFILIATION_ID, 0));
        assertEquals("김민준", news.getStringExtra(NewsActivity.EXTRA_FALLBACK_CHILD_NAME));

        Intent attendance = click(home, home.findViewById(R.id.btnBottomAttendance));
        assertEquals(AttendanceActivity.class.getName(), attendance.getComponent().getClassName());
        assertEquals(101, attendance.getIntExtra("extra_child_profile_id", 0));
        assertEquals(201L, attendance.getLongExtra("extra_affiliation_id", 0));
        assertEquals("김민준", attendance.getStringExtra("extra_child_name"));

        Intent rooms = click(home, home.findViewById(R.id.btnBottomCCTalk));
        assertEquals(CCTalkRoomListActivity.class.getName(), rooms.getComponent().getClassName());
        assertEquals(101, rooms.getIntExtra(CCTalkRoomListActivity.EXTRA_CHILD_PROFILE_ID, 0));
        assertEquals(201L, rooms.getLongExtra(CCTalkRoomListActivity.EXTRA_AFFILIATION_ID, 0));

        Intent more = click(home, home.findViewById(R.id.btnBottomMore));
        assertEquals(MoreMenuActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(101, more.getIntExtra(MoreMenuActivity.EXTRA_CHILD_PROFILE_ID, 0));
        assertEquals(201L, more.getLongExtra(MoreMenuActivity.EXTRA_AFFILIATION_ID, 0));
        assertEquals("김민준", more.getStringExtra(MoreMenuActivity.EXTRA_CHILD_NAME));

        // The drawer invite and add-child entries are checked only for their target class.
        Intent invite = click(home, home.findViewById(R.id.btnDrawerFamilyInvite));
        assertEquals(FamilyInviteActivity.class.getName(), invite.getComponent().getClassName());

        Intent add = click(home, home.findViewById(R.id.btnDrawerAddChild));
        assertEquals(AddChildActivity.class.getName(), add.getComponent().getClassName());

        // The header opens the editor with every profile field of child 101 from the seed.
        Intent edit = click(home, home.findViewById(R.id.layoutHeaderChildInfo));
        assertEquals(ChildEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(101, edit.getIntExtra(ChildEditActivity.EXTRA_CHILD_PROFILE_ID, 0));
        assertEquals("김민준", edit.getStringExtra(ChildEditActivity.EXTRA_CHILD_NAME));
        assertEquals("2015-04-12", edit.getStringExtra(ChildEditActivity.EXTRA_CHILD_BIRTHDATE));
        assertEquals("M", edit.getStringExtra(ChildEditActivity.EXTRA_CHILD_GENDER));
        assertEquals("서울한빛초등학교", edit.getStringExtra(ChildEditActivity.EXTRA_CHILD_SCHOOL));
        assertEquals("초등 4학년", edit.getStringExtra(ChildEditActivity.EXTRA_CHILD_GRADE));

        ViewGroup notices = home.findViewById(R.id.layoutLatestNoticeList);
        // Tapping a notice row opens the notice list, not a detail, for the same selection.
        Intent noticeList = click(home, notices.getChildAt(0));
        assertEquals(NoticeListActivity.class.getName(), noticeList.getComponent().getClassName());
        assertEquals(101, noticeList.getIntExtra(NoticeListActivity.EXTRA_CHILD_PROFILE_ID, 0));
        assertEquals(201L, noticeList.getLongExtra(NoticeListActivity.EXTRA_AFFILIATION_ID, 0));
    }

    /**
     * Covers the add-child round trip: the home refetches its children when the add screen returns
     * RESULT_OK.
     */
    @Test
    public void aChildAddedElsewhereShowsWhenItsScreenReturnsOk() throws Exception {
        MainActivity home = openHome(Robolectric.buildActivity(MainActivity.class));
        // The click is needed for the exact Intent that receiveResult answers.
        Intent add = click(home, home.findViewById(R.id.btnDrawerAddChild));

        // what AddChildActivity does before it returns RESULT_OK
        ParentChildCreateRequest child = new ParentChildCreateRequest();
        child.name = "김다온";
        child.birthdate = "2019-02-03";
        child.gender = "F";
        // Creates the child directly on the test server, so only the home's result handling is
        // under test.
        ApiClient.get(app()).create(ParentApiService.class).createChildProfile(child).execute();
        shadowOf(home).receiveResult(add, Activity.RESULT_OK, null);
        // childRowExists swallows the lookup failure, letting runUntil keep polling until the
        // refetched row appears.
        runUntil(() -> childRows(home).getChildCount() > 0 && childRowExists(home, "김다온"));

        // a child with no academy yet: no affiliation to open attendance with
        childRow(home, "김다온").performClick();
        // Waits for the placeholder text the home shows for a child with no affiliation.
        runUntil(() -> text(home, R.id.txtAcademyName).equals("연결된 학원이 없습니다."));
        // The -1 default separates a missing key from a stored 0: with no affiliation the home
        // stores 0.
        assertEquals(0L, selection().getLong("key_last_viewed_affiliation_id", -1));
        // Attendance needs both a child and an affiliation id, so the tap only toasts and starts
        // nothing.
        home.findViewById(R.id.btnBottomAttendance).performClick();
        assertEquals("자녀/소속 정보가 없어 출결 화면으로 이동할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(home).getNextStartedActivity() == null);
    }

    /**
     * Turns childRow's AssertionError into false so it can serve as a polling condition.
     */
    private static boolean childRowExists(Activity home, String name) {
        try {
            childRow(home, name);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /**
     * A push about an affiliation change must move an already open home onto the pushed child.
     */
    @Test
    public void anAffiliationPushRefreshesTheOpenHomeOnItsChild() {
        MainActivity home = openHome(Robolectric.buildActivity(MainActivity.class));
        assertEquals("해오름 수학학원", text(home, R.id.txtAcademyName));

        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Delivers the message straight to the messaging service, with the data keys naming child
        // 102 and affiliation 202.
        Robolectric.buildService(ParentFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").addData("kind", "PARENT_AFFILIATION_CHANGED")
                        .addData("child_profile_id", "102").addData("affiliation_id", "202").build());
        runUntil(() -> text(home, R.id.txtAcademyName).equals("별빛 영어학원"));

        assertEquals("김서연", text(home, R.id.txtSelectedChildName));
        // The push also counts as one unread item on the badge.
        assertEquals("1", text(home, R.id.txtNotificationBadge));
    }

    /**
     * A push-opened Intent carrying ids must override the primary affiliation the home chose on
     * its own.
     */
    @Test
    public void aPushIntentChoosesItsChildAndAffiliationOverThePrimary() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity home = openHome(controller);
        assertEquals("초4 심화반", text(home, R.id.txtClassName)); // the primary affiliation

        // newIntent delivers to the running instance, so this exercises the new-intent path rather
        // than a fresh create; affiliation 203 is another of child 101's, at a second academy.
        controller.newIntent(new Intent(app(), MainActivity.class)
                .putExtra("extra_child_profile_id", 101).putExtra("extra_affiliation_id", 203L));
        runUntil(() -> text(home, R.id.txtClassName).equals("주말 회화반"));

        assertEquals("별빛 영어학원", text(home, R.id.txtAcademyName));
        // The overriding affiliation is also stored as the last viewed one.
        assertEquals(203L, selection().getLong("key_last_viewed_affiliation_id", 0));
    }

    @Test
    public void logOutEndsTheSessionOnTheServerAndOpensLogin() throws Exception {
        MainActivity home = openHome(Robolectric.buildActivity(MainActivity.class));
        // The token is captured before logout clears it, so the server can be asked about it
        // afterwards.
        String token = new ParentPrefs(app()).getToken();

        home.findViewById(R.id.btnDrawerLogout).performClick();
        runUntil(() -> shadowOf(home).peekNextStartedActivity() != null);

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK means the back stack cannot return to the signed-out home.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
        assertFalse(new ParentPrefs(app()).isLoggedIn());
        // Calls the me endpoint directly with the old token; a 401 shows the session ended on the
        // server, not only in local prefs.
        Request me = new Request.Builder().url(AppTestSupport.server().baseUrl() + "parent/auth/me.php")
                .header("Authorization", "Bearer " + token).post(RequestBody.create(new byte[0])).build();
        assertEquals(401, new OkHttpClient().newCall(me).execute().code());
    }

    @Test
    public void withoutASessionHomeGoesToLogin() {
        new ParentPrefs(app()).clear();
        // Only create() runs: with no session the home must start login and finish during
        // onCreate.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).create().get();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
