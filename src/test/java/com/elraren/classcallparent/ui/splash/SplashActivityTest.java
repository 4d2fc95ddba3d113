/*
 * Checks through Robolectric that the package's launch intent resolves to SplashActivity, and what
 * that activity does next. As a normal task root it starts nothing at once; after the main looper
 * clock advances 1400 ms it must have started LoginActivity and be finishing. When it is marked as
 * not the task root before setup, it finishes immediately and starts nothing, even after the same
 * 1400 ms.
 */
package com.elraren.classcallparent.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elraren.classcallparent.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Fails the calling test unless the launcher entry points at SplashActivity, so both tests
     * start from the intent the home screen would use.
     */
    private static Intent launcherIntent() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.elraren.classcallparent");
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        return launch;
    }

    @Test
    public void launcherOpensSplashThenLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        // Nothing may start before the delay; idling the looper by 1400 ms then runs any delayed
        // post due within that span.
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void secondLauncherEntryOnRunningTaskClosesAtOnce() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcherIntent());
        // Set before setup() so that every lifecycle call setup() drives already sees a task where
        // this activity is not the root.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.setup();

        assertTrue(controller.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
