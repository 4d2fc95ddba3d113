/*
 * Shows a full-screen splash image for a fixed hold, then opens the login screen and closes
 * itself. onCreate posts a delayed runnable to the main-thread handler, and that runnable calls
 * openNext, which starts LoginActivity exactly once. A launcher entry that lands on top of an
 * already running task finishes at once instead, both on creation and on a new intent. onDestroy
 * clears every pending post, so the hand-off cannot fire after the activity is gone.
 */
package com.elraren.classcallparent.ui.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elraren.classcallparent.R;
import com.elraren.classcallparent.ui.login.LoginActivity;

public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds between onCreate posting the runnable and openNext running, so 1400
     * means 1.4 seconds.
     */
    private static final long HOLD_MS = 1400;

    /**
     * Bound to the main looper so the delayed openNext runs on the UI thread, where startActivity
     * and view calls belong.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by openNext on its first real run so that a second trigger returns early instead of
     * starting LoginActivity twice.
     */
    private boolean nextOpened = false;
    private ImageView splashImage;

    private final Runnable openNextRunnable = new Runnable() {
        @Override
        public void run() {
            openNext();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning before setContentView means a closed duplicate never inflates the layout or
        // posts the timer.
        if (finishIfDuplicateLauncherEntry()) {
            return;
        }

        // Must run before setContentView, because requestWindowFeature is rejected once content
        // has been set.
        hideSystemBars();
        setContentView(R.layout.activity_splash);

        splashImage = findViewById(R.id.splashImage);
        if (splashImage != null) {
            splashImage.setImageResource(R.drawable.classcallparent_splash);
            splashImage.setAlpha(1f);
        }

        handler.postDelayed(openNextRunnable, HOLD_MS);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets finishIfDuplicateLauncherEntry check this entry rather than
        // the one that first created the activity.
        setIntent(intent);
        finishIfDuplicateLauncherEntry();
    }

    private void openNext() {
        if (nextOpened || isFinishing()) {
            return;
        }

        nextOpened = true;
        handler.removeCallbacks(openNextRunnable);
        if (splashImage != null) {
            splashImage.animate().cancel();
        }

        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity in the task and drops
        // anything above it, rather than stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();

        // Called right after startActivity and finish, so the fade replaces the default animation
        // for this switch.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void hideSystemBars() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    // 런처에서 다시 진입했는데 이미 실행 중인 태스크가 있으면 중복 스플래시를 닫는다.
    private boolean finishIfDuplicateLauncherEntry() {
        Intent launchIntent = getIntent();
        boolean isMainLauncherEntry = launchIntent != null
                && Intent.ACTION_MAIN.equals(launchIntent.getAction())
                && launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER);

        // When this activity is not the task root, other activities already sit below it, so a
        // MAIN/LAUNCHER intent here is a re-entry into a running task.
        if (isMainLauncherEntry && !isTaskRoot()) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        // A null token removes every queued callback and message on this handler, including the
        // pending openNext runnable.
        handler.removeCallbacksAndMessages(null);
        if (splashImage != null) {
            splashImage.animate().cancel();
        }
        super.onDestroy();
    }
}
