package com.elraren.classcallparent.ui.tuition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/**
 * Test helper of the tuition screens: a fresh signed-in start, the dialogs on the way to the card
 * page, and the card page (PortOneWebViewActivity) that a screen started for a result. Under
 * Robolectric the page's script never runs, so nothing answers; only {@link #succeed} plays the page
 * calling AndroidBridge.onSuccess.
 */
final class TuitionScreens {

    final ShadowActivity.IntentForResult request;
    final PortOneWebViewActivity page;
    private final Activity caller;

    private TuitionScreens(Activity caller, ShadowActivity.IntentForResult request) {
        this.caller = caller;
        this.request = request;
        this.page = Robolectric.buildActivity(PortOneWebViewActivity.class, request.intent).setup().get();
    }

    /** The seeded server state (no card, invoices unpaid) with the seeded parent signed in. */
    static void freshSignIn() {
        AppTestSupport.server().reset();
        AppTestSupport.signInSeedParent();
    }

    /** The card page the caller started, created and resumed. */
    static TuitionScreens cardPageOpenedBy(Activity caller) {
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(PortOneWebViewActivity.class.getName(), next.intent.getComponent().getClassName());
        return new TuitionScreens(caller, next);
    }

    /** Waits for the dialog with this title and presses its positive button. */
    static void confirm(String title) {
        AppTestSupport.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null ? null : d.findViewById(androidx.appcompat.R.id.alertTitle);
            return d != null && d.isShowing() && t != null && title.contentEquals(t.getText());
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    WebView webView() {
        return page.findViewById(R.id.webViewPortOne);
    }

    /** What PortOne's page does when a card is registered: AndroidBridge.onSuccess(billingKey, raw). */
    void succeed(String billingKey, String raw) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("AndroidBridge");
        Method onSuccess = bridge.getClass().getMethod("onSuccess", String.class, String.class);
        onSuccess.setAccessible(true);
        onSuccess.invoke(bridge, billingKey, raw);
        returnResult();
    }

    /** The user leaves the page with back. */
    void back() {
        page.getOnBackPressedDispatcher().onBackPressed();
        returnResult();
    }

    private void returnResult() {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }
}
