package com.elraren.classcallparent;

import static org.junit.Assert.assertTrue;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.ParentAuthResponse;
import com.elraren.classcallparent.model.ParentAuthSendOtpRequest;
import com.elraren.classcallparent.model.ParentAuthVerifyOtpRequest;
import com.elraren.classcallparent.model.ParentSignupEmailRequest;
import com.elraren.classcallparent.pref.ParentPrefs;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;

/**
 * What the screens' tests share: a parent of their own for each test that changes the server's state
 * (families, children), signed up through the app's API, so the seeded parent stays as seeded for the
 * other tests of the JVM; and the pull-to-refresh gesture.
 */
public final class ScreensTestSupport {

    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.nanoTime() % 9_000_000));

    private ScreensTestSupport() {}

    public static ParentApiService api() {
        return ApiClient.get(AppTestSupport.app()).create(ParentApiService.class);
    }

    /** Signs a new parent up (phone code and all) and makes it the one the app is logged in as. */
    public static ParentAuthResponse signUp(String name) {
        String phone = String.format("010%08d", 10_000_000 + NEXT.incrementAndGet() % 89_999_999);
        AppTestSupport.server();
        new ParentPrefs(AppTestSupport.app()).clear();
        call(api().sendParentOtp(new ParentAuthSendOtpRequest(phone, "parent_signup")));
        ParentSignupEmailRequest req = new ParentSignupEmailRequest();
        req.phone = phone;
        req.name = name;
        req.email = "p" + phone + "@example.com";
        req.password = req.password_confirm = "password123";
        req.verify_session_key = call(api().verifyParentOtp(new ParentAuthVerifyOtpRequest(phone,
                AppTestSupport.server().lastOtp(phone), "parent_signup"))).verifySessionKey;
        req.terms_required_agreed = req.privacy_required_agreed = req.thirdparty_required_agreed = true;
        ParentAuthResponse body = call(api().signupEmail(req));
        assertTrue(body.message, body.ok);
        new ParentPrefs(AppTestSupport.app()).saveAuth(body.token, body.parent.id, body.parent.name,
                body.parent.phone, body.parent.email, body.expiresAt);
        return body;
    }

    /** Plays a pull-to-refresh gesture: calls the listener the screen gave the layout. */
    public static void pull(SwipeRefreshLayout swipe) {
        try {
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static <T> T call(Call<T> call) {
        try {
            return call.execute().body();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
