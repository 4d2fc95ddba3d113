package com.elraren.classcallparent.push;

import static com.elraren.classcallparent.AppTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.pref.ParentPrefs;
import com.elraren.classcallparent.ui.main.MainActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;

import stubserver.StubServer;

/** Google's servers can't answer here: the test plays their answer to FirebaseMessaging.getToken. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ParentFcmRegistrarTest.GoogleAnswers.class, instrumentedPackages = "com.google.firebase.messaging")
public class ParentFcmRegistrarTest {

    @Implements(FirebaseMessaging.class)
    public static class GoogleAnswers {
        static String token;

        @Implementation
        protected Task<String> getToken() {
            return Tasks.forResult(token);
        }
    }

    private StubServer server;
    private long parentId;

    @Before
    public void signIn() {
        server = AppTestSupport.server();
        parentId = AppTestSupport.signInSeedParent().parent.id;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void homeSendsTheDevicesTokenOnceLoggedIn() {
        // nanoTime makes the token unique, so a match on the server can only come from this test's
        // send.
        GoogleAnswers.token = "fcm-home-" + System.nanoTime();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Drives the main looper until the server reports this token for the parent, and fails
        // after 10 s of real time.
        runUntil(() -> GoogleAnswers.token.equals(server.deviceToken(parentId)));
    }

    @Test
    public void aNewTokenIsSentWhenLoggedInAndNotWhenLoggedOut() throws Exception {
        ParentFirebaseMessagingService service = Robolectric.buildService(ParentFirebaseMessagingService.class).create().get();
        String sent = "fcm-new-" + System.nanoTime();
        // The token is padded with spaces, yet the wait below expects the server to hold it
        // without them.
        service.onNewToken(" " + sent + " ");
        runUntil(() -> sent.equals(server.deviceToken(parentId)));

        // Upsert calls are counted before logging out; an equal count afterwards shows that
        // neither onNewToken nor syncNow reached the server.
        int calls = server.calls("parent/device_token_upsert.php");
        new ParentPrefs(RuntimeEnvironment.getApplication()).clear();
        service.onNewToken("fcm-logged-out");
        GoogleAnswers.token = "fcm-sync-logged-out";
        ParentFcmRegistrar.syncNow(service);
        // There is no condition to wait on for a call that should not happen, so the looper runs a
        // fixed ten rounds of 50 ms before checking.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(30);
        }
        assertEquals(calls, server.calls("parent/device_token_upsert.php"));
        // The parent's stored token is still the one sent while logged in.
        assertEquals(sent, server.deviceToken(parentId));
    }
}
