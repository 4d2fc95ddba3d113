/*
 * Starts a BaseActivity, puts one fragment on its back stack, and sends back presses through the
 * OnBackPressedDispatcher. While the fragment is on the stack, a back press leaves the activity
 * running. Once the stack is emptied, a back press finishes the activity with RESULT_CANCELED and
 * an "error" extra holding a Cancelled ClientError.
 */
package com.kakao.sdk.friend.core.l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackPressCallbackTest {
    @Test
    public void backReportsCancelledOnlyWhenNoFragmentIsOnTheBackStack() {
        BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
        FrameLayout container = new FrameLayout(screen);
        // The id matches the container id passed to add(), so the fragment's view is placed in
        // this layout.
        container.setId(1);
        screen.setContentView(container);
        screen.getSupportFragmentManager().beginTransaction().add(1, new Fragment()).addToBackStack(null).commit();
        // Runs the committed transaction now, so the back-stack entry exists before the first
        // press.
        screen.getSupportFragmentManager().executePendingTransactions();

        screen.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(screen.isFinishing());

        // Empties the back stack directly, so the second press finds nothing to pop.
        screen.getSupportFragmentManager().popBackStackImmediate();
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // The error comes back as a Serializable extra under the key "error".
        ClientError error = (ClientError) shadowOf(screen).getResultIntent().getSerializableExtra("error");
        assertEquals(ClientErrorCause.Cancelled, error.getReason());
    }
}
