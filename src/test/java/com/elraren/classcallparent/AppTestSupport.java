package com.elraren.classcallparent;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.ParentAuthLoginRequest;
import com.elraren.classcallparent.model.ParentAuthResponse;
import com.elraren.classcallparent.pref.ParentPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * What the tests share: the stand-in server (one per test JVM, on a free port, with the app pointed
 * at it before ApiClient is first built), the app as a phone runs it (Retrofit answering on the main
 * looper, as it does on Dalvik; ApiClient built anew for each test's application), waiting on the main
 * looper while the network answers, and following an activity to the one it starts.
 */
public final class AppTestSupport {

    public static final String SEED_EMAIL = "parent@example.com";
    public static final String SEED_PASSWORD = "password123";

    private static StubServer server;
    private static Context lastApp;

    private AppTestSupport() {}

    public static synchronized StubServer server() {
        System.setProperty("java.vm.name", "Dalvik");
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("api.base.url", server.baseUrl());
        }
        if (lastApp != app()) {
            // Robolectric keeps statics between tests: a kept ApiClient would hold an earlier test's
            // application (and so its stored token) in its auth interceptor
            try {
                Field retrofit = ApiClient.class.getDeclaredField("retrofit");
                retrofit.setAccessible(true);
                retrofit.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            lastApp = app();
        }
        return server;
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 10 s of real time. */
    public static void runUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that {@code from} started next, created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs the seeded parent in through the app's own API and stores the session as LoginActivity does. */
    public static ParentAuthResponse signInSeedParent() {
        return signIn(SEED_EMAIL, SEED_PASSWORD);
    }

    /** Logs a parent in through the app's own API and stores the session as LoginActivity does. */
    public static ParentAuthResponse signIn(String login, String password) {
        server();
        try {
            ParentAuthResponse body = ApiClient.get(app()).create(ParentApiService.class)
                    .loginEmail(new ParentAuthLoginRequest(login, password))
                    .execute().body();
            assertNotNull(body);
            new ParentPrefs(app()).saveAuth(body.token, body.parent.id, body.parent.name,
                    body.parent.phone, body.parent.email, body.expiresAt);
            if (body.childProfiles != null && !body.childProfiles.isEmpty()) {
                new ParentPrefs(app()).setSelectedChild(body.childProfiles.get(0).id, body.childProfiles.get(0).name);
            }
            return body;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
