/*
 * Drives the login screen against the stub server from AppTestSupport. The tests cover email or
 * phone login with a password, the checks made before any request, a kept session checked at
 * start, a refused session being cleared, and sign-in through three providers. The social tests
 * set system properties that name the account the provider sign-in yields. They then walk the
 * chain of started activities (agreement, sign-up, phone verification, home) by waiting for each
 * intent with started and launching it with follow. Outcomes are read from the screens and from
 * ParentPrefs.
 */
package com.elraren.classcallparent.ui.login;

import static com.elraren.classcallparent.AppTestSupport.follow;
import static com.elraren.classcallparent.AppTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.pref.ParentPrefs;
import com.elraren.classcallparent.ui.auth.AgreementActivity;
import com.elraren.classcallparent.ui.auth.SignupActivity;
import com.elraren.classcallparent.ui.auth.SignupVerifyActivity;
import com.elraren.classcallparent.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Kept for lastOtp, which gives the code the server sent to a phone during sign-up.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        // Robolectric's SDK 35 has a platform credential service that never answers. Without one (as
        // on a phone where it is off) the credentials library uses the provider the manifest names.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    }

    @After
    public void tearDown() throws Exception {
        // System properties are JVM-wide, so the account set by a social test is cleared here;
        // otherwise the next test would still see it.
        System.clearProperty("standin.account.id");
        System.clearProperty("standin.account.email");
        System.clearProperty("standin.account.name");
    }

    /** A new ApiClient, for a test that points the app at another server. */
    public static void dropApiClient() throws Exception {
        // retrofit is a static field of ApiClient, so it is set with a null target; setAccessible
        // lets the test write it whatever its access.
        Field retrofit = ApiClient.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        retrofit.set(null, null);
    }

    static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits for the app to start an activity; it stays queued for follow() when peek is true. */
    static Intent started(Activity activity, boolean peek) {
        // A start may follow a server reply, so runUntil polls until one is queued; peek leaves
        // the intent in the queue, and the other branch takes it off.
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return peek ? shadowOf(activity).peekNextStartedActivity() : shadowOf(activity).getNextStartedActivity();
    }

    static void assertWentHome(Activity activity) {
        // The start is taken off the queue, and going home must come with the login screen
        // finishing.
        assertEquals(MainActivity.class.getName(), started(activity, false).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emailLoginGoesHomeWithSessionAndFirstChild() {
        LoginActivity activity = login();
        // The spaces around the email do not stop the login.
        type(activity, R.id.edtLogin, " parent@example.com ");
        type(activity, R.id.edtPassword, "password123");
        tap(activity, R.id.btnLogin);

        assertWentHome(activity);
        ParentPrefs prefs = new ParentPrefs(activity);
        assertTrue(prefs.isLoggedIn());
        assertEquals("김하나", prefs.getParentName());
        // The seeded parent's first child, id 101, becomes the selected child.
        assertEquals(101, prefs.getSelectedChildId());
        assertEquals("김민준", prefs.getSelectedChildName());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity activity = login();
        // A phone number works as the login id as well as an email.
        type(activity, R.id.edtLogin, "01012345678");
        type(activity, R.id.edtPassword, "wrong-password");
        tap(activity, R.id.btnLogin);

        // The request does not finish within the tap; when it fails, the button is enabled again
        // and the server's message is shown as a toast, so the test waits for both.
        runUntil(() -> activity.findViewById(R.id.btnLogin).isEnabled() && ShadowToast.getLatestToast() != null);
        assertEquals("이메일(전화번호) 또는 비밀번호가 올바르지 않습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(new ParentPrefs(activity).isLoggedIn());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyFieldShowsToastWithoutRequest() {
        LoginActivity activity = login();
        type(activity, R.id.edtLogin, "parent@example.com");
        tap(activity, R.id.btnLogin);
        // A missing password is caught on the screen.
        assertEquals("이메일(또는 전화번호)와 비밀번호를 입력해주세요.", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.edtLogin, "  ");
        type(activity, R.id.edtPassword, "password123");
        tap(activity, R.id.btnLogin);
        // A whitespace-only login counts as empty: the second tap gives a second toast, and the
        // progress bar stays gone, so no request started.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void keptSessionIsCheckedThenGoesHome() {
        AppTestSupport.signInSeedParent();
        ParentPrefs prefs = new ParentPrefs(RuntimeEnvironment.getApplication());
        // A stale name and no selected child are stored under a valid session, so the check at
        // start must refresh both from the server.
        prefs.updateProfile(1, "old", "", "");
        prefs.clearSelectedChild();

        LoginActivity activity = login();
        assertWentHome(activity);
        assertEquals("김하나", prefs.getParentName());
        assertEquals(101, prefs.getSelectedChildId());
    }

    @Test
    public void refusedSessionIsClearedAndLoginStays() {
        ParentPrefs prefs = new ParentPrefs(RuntimeEnvironment.getApplication());
        // The server refuses this token; at start the screen clears the prefs and stays on login.
        prefs.saveAuth("expired-token", 1, "김하나", "01012345678", "parent@example.com", "");

        LoginActivity activity = login();
        // The logged-out state marks that the session check has finished.
        runUntil(() -> !prefs.isLoggedIn());
        assertEquals("", prefs.getParentName());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    /** The seed links the account "parent-1" of each provider to the seeded parent. */
    private void linkedAccountGoesHome(String provider, int button) {
        // The provider reports this account id, so no agreement or sign-up screen comes before
        // home.
        System.setProperty("standin.account.id", "parent-1");
        LoginActivity activity = login();
        tap(activity, button);

        assertWentHome(activity);
        // The prefs now hold the seeded parent's email.
        assertEquals("parent@example.com", new ParentPrefs(activity).getParentEmail());
    }

    @Test
    public void kakaoLinkedAccountGoesHome() {
        linkedAccountGoesHome("kakao", R.id.btnKakaoLogin);
    }

    @Test
    public void googleLinkedAccountGoesHome() {
        linkedAccountGoesHome("google", R.id.btnGoogleLogin);
    }

    @Test
    public void naverLinkedAccountGoesHome() {
        linkedAccountGoesHome("naver", R.id.btnNaverLogin);
    }

    /**
     * A new account: Agreement with the mode, session and prefill, Signup with the provider's
     * email locked, the phone code, signup_<provider>, home; then the account is linked.
     */
    private void newAccountSignsUp(String provider, int button, String title, String phone) {
        // Email and name differ for each provider, and the sign-up screen must show both exactly
        // as given.
        String email = provider + ".new@example.com";
        System.setProperty("standin.account.id", "new-" + provider);
        System.setProperty("standin.account.email", email);
        System.setProperty("standin.account.name", "새 " + provider);
        LoginActivity activity = login();
        tap(activity, button);

        // Peeked so that follow can launch it; the login screen stays open behind the agreement.
        Intent toAgreement = started(activity, true);
        assertEquals(provider, toAgreement.getStringExtra("extra_auth_mode"));
        // The social login passes a sign-up session token and the provider's name on to the
        // agreement screen.
        assertFalse(toAgreement.getStringExtra("extra_signup_session_token").isEmpty());
        assertEquals("새 " + provider, toAgreement.getStringExtra("extra_prefill_name"));
        assertFalse(activity.isFinishing());
        AgreementActivity agreement = follow(activity);
        // The agreement title names the provider's sign-up.
        assertEquals(title, ((TextView) agreement.findViewById(R.id.txtTitle)).getText().toString());
        ((CheckBox) agreement.findViewById(R.id.chkAllAgree)).performClick();
        tap(agreement, R.id.btnAgreementNext);

        SignupActivity signup = follow(agreement);
        EditText edtEmail = signup.findViewById(R.id.edtSignupEmail);
        assertEquals(email, edtEmail.getText().toString());
        // The provider's email is shown and locked, and a social sign-up has no password field.
        assertFalse(edtEmail.isEnabled());
        assertEquals("새 " + provider, ((EditText) signup.findViewById(R.id.edtSignupName)).getText().toString());
        assertEquals(View.GONE, signup.findViewById(R.id.edtSignupPassword).getVisibility());
        type(signup, R.id.edtSignupPhone, phone);
        // Next sends a code to the phone; started waits for the verify screen.
        tap(signup, R.id.btnSignupNext);

        started(signup, true);
        SignupVerifyActivity verify = follow(signup);
        // lastOtp gives the code the stub server issued for that phone.
        type(verify, R.id.edtVerifyCode, server.lastOtp(phone));
        tap(verify, R.id.btnCompleteSignup);

        Intent home = started(verify, false);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // With CLEAR_TASK, home starts with the sign-up screens removed from the task.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        ParentPrefs prefs = new ParentPrefs(verify);
        assertEquals(email, prefs.getParentEmail());
        assertEquals(phone, prefs.getParentPhone());

        // After the prefs are cleared, the same provider account goes straight home, which shows
        // the sign-up linked it.
        prefs.clear();
        LoginActivity again = login();
        tap(again, button);
        assertWentHome(again);
    }

    @Test
    public void kakaoNewAccountSignsUp() {
        newAccountSignsUp("kakao", R.id.btnKakaoLogin, "카카오 회원가입", "01070000001");
    }

    @Test
    public void googleNewAccountSignsUp() {
        newAccountSignsUp("google", R.id.btnGoogleLogin, "구글 회원가입", "01070000002");
    }

    @Test
    public void naverNewAccountSignsUp() {
        newAccountSignsUp("naver", R.id.btnNaverLogin, "네이버 회원가입", "01070000003");
    }
}
