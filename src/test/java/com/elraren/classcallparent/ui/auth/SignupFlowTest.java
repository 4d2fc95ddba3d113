/*
 * End-to-end Robolectric tests of sign-up, covering the consent screen, the form screen that sends
 * a one-time code, and the verify screen that creates the account, followed by a login with that
 * account. Most tests talk to the shared stub server from AppTestSupport.server(), whose lastOtp
 * returns the code it issued for a phone number. The last test serves its own answers from a local
 * HttpServer, then restores the base URL and API client. The helpers treat the progress bar
 * returning to GONE as the end of a request. Started intents are either consumed or left queued so
 * follow() can build the next screen. Assertions read the latest toast, so each one comes right
 * after the action that shows it.
 */
package com.elraren.classcallparent.ui.auth;

import static com.elraren.classcallparent.AppTestSupport.follow;
import static com.elraren.classcallparent.AppTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.pref.ParentPrefs;
import com.elraren.classcallparent.ui.login.LoginActivity;
import com.elraren.classcallparent.ui.login.LoginActivityTest;
import com.elraren.classcallparent.ui.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignupFlowTest {

    /**
     * Order matters. The first four boxes are the required consents, ticked by tickRequired and
     * partly by index in requiredBoxesGateNextAndMarketingPairHolds. The last two are the
     * marketing pair.
     */
    private static final int[] BOXES = {R.id.chkAge14, R.id.chkTerms, R.id.chkPrivacy, R.id.chkThirdparty,
            R.id.chkMarketingData, R.id.chkMarketingReceive};

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Kept so the verify tests can read issued codes and the failure test can restore its base
        // URL.
        server = AppTestSupport.server();
    }

    private static CheckBox box(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps, waits for the request the tap started to end, and returns the toast shown. */
    private static String tapAndWait(Activity activity, int id) {
        tap(activity, id);
        // If the tap fails local validation, no request starts and the bar is already GONE, so the
        // wait ends at once and the validation toast is returned.
        runUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the app to start an activity; it stays queued for follow() when peek is true. */
    private static Intent started(Activity activity, boolean peek) {
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent, so a later assertNull on the same activity
        // sees nothing new; peek leaves it for follow().
        return peek ? shadowOf(activity).peekNextStartedActivity() : shadowOf(activity).getNextStartedActivity();
    }

    /** The extras AgreementActivity sends on, for a screen opened directly. */
    private static <T extends Activity> T open(Class<T> screen, String mode, String... extras) {
        // The mode may be null, as duplicatePhoneAndDuplicateEmailAreRefused passes it. The three
        // required flags are always set, so the screen does not refuse to open.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("extra_terms_required", true)
                .putExtra("extra_privacy_required", true)
                .putExtra("extra_thirdparty_required", true)
                .putExtra("extra_auth_mode", mode);
        // Extras are read as key, value pairs; an odd count would index past the end of the array.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static AgreementActivity agreementFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.id.btnEmailSignup);
        // Reached through login's email sign-up button, as a user would reach it, and built by
        // follow.
        return follow(login);
    }

    private static void tickRequired(AgreementActivity activity) {
        // Ticks only the four required boxes and leaves both marketing boxes unticked, so Next
        // asks about marketing first.
        for (int i = 0; i < 4; i++) box(activity, BOXES[i]).performClick();
    }

    /** Presses a button of the latest dialog; the dialog hands the click on through the main looper. */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The button click is only handed on to the screen's listener once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void allAgreeOpensSignupWithTheConsents() {
        AgreementActivity activity = agreementFromLogin();
        assertEquals("회원가입", text(activity, R.id.txtTitle));
        for (int id : BOXES) assertFalse(box(activity, id).isChecked());
        // Next starts disabled while any required box is unticked.
        assertFalse(activity.findViewById(R.id.btnAgreementNext).isEnabled());

        // All-agree ticks all six boxes at once.
        box(activity, R.id.chkAllAgree).performClick();
        for (int id : BOXES) assertTrue(box(activity, id).isChecked());
        tap(activity, R.id.btnAgreementNext);

        Intent signup = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        // The sign-up intent carries the agreement version string along with each consent flag.
        assertEquals("2026-05-31", signup.getStringExtra("extra_agreement_version"));
        assertTrue(signup.getBooleanExtra("extra_terms_required", false));
        assertTrue(signup.getBooleanExtra("extra_thirdparty_required", false));
        assertTrue(signup.getBooleanExtra("extra_marketing_data", false));
        assertTrue(signup.getBooleanExtra("extra_marketing_receive", false));
        // The agreement screen stays open beneath sign-up, so going back returns to it.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void requiredBoxesGateNextAndMarketingPairHolds() {
        AgreementActivity activity = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        View next = activity.findViewById(R.id.btnAgreementNext);
        // Three of the four required boxes keep Next disabled and dimmed to alpha 0.55. The fourth
        // enables it at full alpha.
        for (int i = 0; i < 3; i++) box(activity, BOXES[i]).performClick();
        assertFalse(next.isEnabled());
        assertEquals(0.55f, next.getAlpha(), 0.001f);
        box(activity, R.id.chkThirdparty).performClick();
        assertTrue(next.isEnabled());
        assertEquals(1.0f, next.getAlpha(), 0.001f);
        // All-agree stays off because both marketing boxes are still unticked.
        assertFalse(box(activity, R.id.chkAllAgree).isChecked());

        // Ticking Receive also ticks Data, completing all six, so All-agree turns on. Unticking
        // Data then clears Receive and All-agree.
        box(activity, R.id.chkMarketingReceive).performClick();
        assertTrue(box(activity, R.id.chkMarketingData).isChecked());
        assertTrue(box(activity, R.id.chkAllAgree).isChecked());
        box(activity, R.id.chkMarketingData).performClick();
        assertFalse(box(activity, R.id.chkMarketingReceive).isChecked());
        assertFalse(box(activity, R.id.chkAllAgree).isChecked());

        // The first click ticks everything; the second clears everything, required boxes included,
        // so Next is disabled again.
        box(activity, R.id.chkAllAgree).performClick();
        box(activity, R.id.chkAllAgree).performClick();
        for (int id : BOXES) assertFalse(box(activity, id).isChecked());
        assertFalse(next.isEnabled());
    }

    @Test
    public void noMarketingBoxAsksOnceThenEitherChoiceContinues() {
        AgreementActivity activity = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        tickRequired(activity);
        tap(activity, R.id.btnAgreementNext);
        // With no marketing box ticked, Next shows a dialog instead of starting sign-up.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The negative answer continues with both marketing flags false; the positive answer on
        // the second round continues with both true and also ticks All-agree.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent declined = shadowOf(activity).getNextStartedActivity();
        assertFalse(declined.getBooleanExtra("extra_marketing_data", true));
        assertFalse(declined.getBooleanExtra("extra_marketing_receive", true));

        tap(activity, R.id.btnAgreementNext);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent agreed = shadowOf(activity).getNextStartedActivity();
        assertTrue(agreed.getBooleanExtra("extra_marketing_data", false));
        assertTrue(agreed.getBooleanExtra("extra_marketing_receive", false));
        assertTrue(box(activity, R.id.chkAllAgree).isChecked());
    }

    @Test
    public void eachTermTextOpens() {
        AgreementActivity activity = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        // Maps each link to its dialog title; two of them share the terms title. HashMap order is
        // not fixed, so each dialog is dismissed before the next tap, keeping the latest dialog
        // the one just opened.
        Map<Integer, String> titles = new HashMap<>();
        titles.put(R.id.btnViewTerms, "이용약관");
        titles.put(R.id.btnViewPrivacy, "개인정보 수집·이용 동의");
        titles.put(R.id.btnViewThirdparty, "개인정보 제3자 제공 동의");
        titles.put(R.id.btnViewMarketingData, "마케팅 목적 개인정보 이용 동의");
        titles.put(R.id.btnViewMarketingReceive, "광고성 정보 수신 동의");
        titles.put(R.id.txtTermsLink, "이용약관");
        titles.put(R.id.txtPrivacyLink, "개인정보 처리방침");
        for (Map.Entry<Integer, String> e : titles.entrySet()) {
            tap(activity, e.getKey());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The title view is looked up by the appcompat alertTitle id, which AlertDialog uses
            // for its title.
            assertEquals(e.getValue(), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            dialog.dismiss();
        }
    }

    @Test
    public void emailSignupSendsResendsAndVerifiesTheCodeThenTheAccountLogsIn() {
        AgreementActivity agreement = agreementFromLogin();
        tickRequired(agreement);
        tap(agreement, R.id.btnAgreementNext);
        press(DialogInterface.BUTTON_NEGATIVE);

        SignupActivity signup = follow(agreement);
        assertEquals("이메일 회원가입 전화번호 인증", text(signup, R.id.txtTitle));
        assertEquals(View.VISIBLE, signup.findViewById(R.id.edtSignupPassword).getVisibility());
        // The name has surrounding spaces and is later stored trimmed. The dashed phone is sent
        // with digits only, 01071000001.
        type(signup, R.id.edtSignupName, " 이지은 ");
        type(signup, R.id.edtSignupPhone, "010-7100-0001");
        type(signup, R.id.edtSignupEmail, "jieun@example.com");
        type(signup, R.id.edtSignupPassword, "secret123");
        tap(signup, R.id.btnSignupNext);
        // Peeked so follow(signup) can still build the verify screen from this intent.
        assertEquals("01071000001", started(signup, true).getStringExtra("extra_phone"));
        assertEquals("인증번호를 전송했습니다.", ShadowToast.getTextOfLatestToast());

        SignupVerifyActivity verify = follow(signup);
        assertEquals("01071000001 로 받은 인증번호를 입력해주세요.", text(verify, R.id.txtPhoneInfo));
        // The resend issues a new code, so lastOtp is read after it to get the code now valid.
        assertEquals("인증번호를 다시 전송했습니다.", tapAndWait(verify, R.id.btnResendCode));
        String code = server.lastOtp("01071000001");
        // Chooses a six-digit code sure to differ from the real one, so the failure comes from the
        // server and not from the format check.
        type(verify, R.id.edtVerifyCode, code.equals("000000") ? "111111" : "000000");
        assertEquals("인증번호가 올바르지 않습니다.", tapAndWait(verify, R.id.btnCompleteSignup));
        // A rejected code starts nothing.
        assertNull(shadowOf(verify).getNextStartedActivity());

        type(verify, R.id.edtVerifyCode, code);
        tap(verify, R.id.btnCompleteSignup);
        assertEquals(MainActivity.class.getName(), started(verify, false).getComponent().getClassName());
        assertEquals("회원가입이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        ParentPrefs prefs = new ParentPrefs(verify);
        assertTrue(prefs.isLoggedIn());
        assertEquals("이지은", prefs.getParentName());

        // Logging out locally and logging in again with the same email and password shows the
        // account was stored on the server.
        prefs.clear();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edtLogin, "jieun@example.com");
        type(login, R.id.edtPassword, "secret123");
        tap(login, R.id.btnLogin);
        assertEquals(MainActivity.class.getName(), started(login, false).getComponent().getClassName());
    }

    @Test
    public void duplicatePhoneAndDuplicateEmailAreRefused() {
        // Mode is null. The phone number already belongs to a seeded account and is refused at the
        // code-sending step.
        SignupActivity signup = open(SignupActivity.class, null);
        type(signup, R.id.edtSignupName, "김둘");
        type(signup, R.id.edtSignupPhone, "01012345678");
        type(signup, R.id.edtSignupEmail, "new.parent@example.com");
        type(signup, R.id.edtSignupPassword, "secret123");
        assertEquals("이미 가입된 전화번호입니다.", tapAndWait(signup, R.id.btnSignupNext));
        assertNull(shadowOf(signup).getNextStartedActivity());

        type(signup, R.id.edtSignupPhone, "01071000002");
        // This email differs only in letter case from a taken one. It passes the code step and is
        // refused only at account creation.
        type(signup, R.id.edtSignupEmail, "Parent@example.com");
        tap(signup, R.id.btnSignupNext);
        started(signup, true);
        SignupVerifyActivity verify = follow(signup);
        type(verify, R.id.edtVerifyCode, server.lastOtp("01071000002"));
        assertEquals("이미 사용 중인 이메일입니다.", tapAndWait(verify, R.id.btnCompleteSignup));
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    @Test
    public void signupChecksRunInOrderBeforeAnyRequest() {
        // Checks run in the order name, phone, email, password, and fixing each field exposes the
        // next message. Neither "12" nor the +82 form passes, the dashed 010 form does, and 7
        // password characters are too few.
        SignupActivity signup = open(SignupActivity.class, "email");
        type(signup, R.id.edtSignupPhone, "12");
        type(signup, R.id.edtSignupEmail, "bad");
        tap(signup, R.id.btnSignupNext);
        assertEquals("이름을 입력해주세요.", ShadowToast.getTextOfLatestToast());
        type(signup, R.id.edtSignupName, "홍길동");
        tap(signup, R.id.btnSignupNext);
        assertEquals("전화번호 형식이 올바르지 않습니다.", ShadowToast.getTextOfLatestToast());
        type(signup, R.id.edtSignupPhone, "+82 10 1234 5678");
        tap(signup, R.id.btnSignupNext);
        assertEquals("전화번호 형식이 올바르지 않습니다.", ShadowToast.getTextOfLatestToast());
        type(signup, R.id.edtSignupPhone, "010-7100-0009");
        tap(signup, R.id.btnSignupNext);
        assertEquals("이메일 형식이 올바르지 않습니다.", ShadowToast.getTextOfLatestToast());
        type(signup, R.id.edtSignupEmail, "gil@example.com");
        type(signup, R.id.edtSignupPassword, "1234567");
        tap(signup, R.id.btnSignupNext);
        assertEquals("비밀번호는 8자 이상 입력해주세요.", ShadowToast.getTextOfLatestToast());
        // The bar never left GONE, so no request was sent while validation failed.
        assertEquals(View.GONE, signup.findViewById(R.id.progressBar).getVisibility());

        // Kakao may leave the email empty and has no password; it needs its sign-up session
        SignupActivity kakao = open(SignupActivity.class, "kakao");
        type(kakao, R.id.edtSignupName, "홍길동");
        type(kakao, R.id.edtSignupPhone, "01071000009");
        tap(kakao, R.id.btnSignupNext);
        assertEquals("카카오 가입 세션이 없습니다. 다시 진행해주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals("이메일 선택 입력", ((EditText) kakao.findViewById(R.id.edtSignupEmail)).getHint().toString());

        // The google mode has a session token, but an empty email still fails the format check.
        SignupActivity google = open(SignupActivity.class, "google", "extra_signup_session_token", "s");
        type(google, R.id.edtSignupName, "홍길동");
        type(google, R.id.edtSignupPhone, "01071000009");
        tap(google, R.id.btnSignupNext);
        assertEquals("이메일 형식이 올바르지 않습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(google).getNextStartedActivity());

        // Without the required-consent extras, the screen finishes during creation and explains
        // why.
        Intent noConsent = new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class);
        SignupActivity refused = Robolectric.buildActivity(SignupActivity.class, noConsent).setup().get();
        assertTrue(refused.isFinishing());
        assertEquals("필수 약관 동의 정보가 없습니다. 다시 진행해주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeMustBeSixDigits() {
        SignupVerifyActivity verify = open(SignupVerifyActivity.class, "email", "extra_name", "홍길동",
                "extra_phone", "01071000010", "extra_email", "gd@example.com", "extra_password", "secret123");
        // Too short, too long, an inner space, a letter and empty are all refused locally. The
        // button stays enabled and no request starts.
        for (String code : new String[] {"12345", "1234567", "12 456", "12345a", ""}) {
            type(verify, R.id.edtVerifyCode, code);
            tap(verify, R.id.btnCompleteSignup);
            assertEquals("인증번호 6자리를 입력해주세요.", ShadowToast.getTextOfLatestToast());
            assertTrue(verify.findViewById(R.id.btnCompleteSignup).isEnabled());
            assertEquals(View.GONE, verify.findViewById(R.id.progressBar).getVisibility());
        }
        // Surrounding spaces are trimmed, so the code passes the local check and reaches the
        // server, whose answer is the expired message.
        type(verify, R.id.edtVerifyCode, " 123456 ");
        assertEquals("인증번호가 만료되었습니다. 다시 요청해주세요.", tapAndWait(verify, R.id.btnCompleteSignup));
    }

    /** Answers that the stand-in server never gives, from a small server of this test. */
    @Test
    public void failureTextsPreferMessageThenErrorThenFallback() throws Exception {
        // Answers are keyed by the last path segment. Each value holds the HTTP status, the body
        // and, in the tables, the toast expected.
        Map<String, String[]> answers = new HashMap<>();
        // Port 0 lets the system pick a free loopback port, read back with getAddress().getPort().
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String[] answer = answers.get(path.substring(path.lastIndexOf('/') + 1));
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A length of -1 tells HttpServer that no body follows, which the empty 500 answer
            // uses.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
        // The cached API client is dropped so the next one reads the new api.base.url.
        LoginActivityTest.dropApiClient();
        System.setProperty("api.base.url", "http://127.0.0.1:" + fake.getAddress().getPort() + "/app/api/");
        try {
            SignupActivity signup = open(SignupActivity.class, "email");
            type(signup, R.id.edtSignupName, "홍길동");
            type(signup, R.id.edtSignupPhone, "01071000011");
            type(signup, R.id.edtSignupEmail, "gd@example.com");
            type(signup, R.id.edtSignupPassword, "secret123");
            // Rows show the order: message beats error, which beats the fallback. Non-2xx bodies
            // are still read, error duplicate_phone maps to a fixed text only when no message is
            // present, and a non-JSON body gives the fallback.
            String[][] sendOtp = {
                    {"200", "{\"ok\":false,\"message\":\"M\",\"error\":\"E\"}", "M"},
                    {"200", "{\"ok\":false,\"error\":\"E\"}", "E"},
                    {"200", "{\"ok\":false}", "인증번호 전송 실패"},
                    {"429", "{\"message\":\"M\",\"error\":\"duplicate_phone\"}", "M"},
                    {"409", "{\"error\":\"duplicate_phone\"}", "이미 가입된 전화번호입니다."},
                    {"400", "{\"error\":\"E\"}", "E"},
                    {"500", "oops", "인증번호 전송 실패"}};
            // Each failure leaves the form on screen, so the same button is tapped again for each
            // row.
            for (String[] c : sendOtp) {
                answers.put("send_otp.php", c);
                assertEquals(c[2], tapAndWait(signup, R.id.btnSignupNext));
            }

            SignupVerifyActivity verify = open(SignupVerifyActivity.class, "email", "extra_name", "홍길동",
                    "extra_phone", "01071000011", "extra_email", "gd@example.com", "extra_password", "secret123");
            type(verify, R.id.edtVerifyCode, "123456");
            // An ok answer without verify_session_key still counts as failure.
            answers.put("verify_otp.php", new String[] {"200", "{\"ok\":true}"});
            assertEquals("인증 실패", tapAndWait(verify, R.id.btnCompleteSignup));
            answers.put("verify_otp.php", new String[] {"200", "{\"ok\":true,\"verify_session_key\":\"k\"}"});
            // Same order as for sending the code. An ok answer carrying only a token still counts
            // as failure, and duplicate_email maps to a fixed text only without a message.
            String[][] signupEmail = {
                    {"200", "{\"ok\":false,\"message\":\"M\",\"error\":\"E\"}", "M"},
                    {"200", "{\"ok\":false,\"error\":\"E\"}", "E"},
                    {"200", "{\"ok\":true,\"token\":\"t\"}", "회원가입 실패"},
                    {"409", "{\"message\":\"M\",\"error\":\"duplicate_email\"}", "M"},
                    {"409", "{\"error\":\"duplicate_email\"}", "이미 사용 중인 이메일입니다."},
                    {"409", "{\"error\":\"E\"}", "E"},
                    {"500", "", "회원가입 실패"}};
            for (String[] c : signupEmail) {
                answers.put("signup_email.php", c);
                assertEquals(c[2], tapAndWait(verify, R.id.btnCompleteSignup));
            }

            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            type(login, R.id.edtLogin, "gd@example.com");
            type(login, R.id.edtPassword, "secret123");
            // A 401 shows the fallback even though its body has a message, unlike the 200 rows.
            String[][] loginEmail = {
                    {"200", "{\"ok\":false,\"message\":\"M\",\"error\":\"E\"}", "M"},
                    {"200", "{\"ok\":false,\"error\":\"E\"}", "E"},
                    {"401", "{\"message\":\"M\",\"error\":\"E\"}", "로그인 실패"}};
            for (String[] c : loginEmail) {
                answers.put("login_email.php", c);
                assertEquals(c[2], tapAndWait(login, R.id.btnLogin));
            }
        } finally {
            // Restores the shared server's URL and drops the client again, so later tests reach
            // the stub server.
            fake.stop(0);
            System.setProperty("api.base.url", server.baseUrl());
            LoginActivityTest.dropApiClient();
        }
    }
}
