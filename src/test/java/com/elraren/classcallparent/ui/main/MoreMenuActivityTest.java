/*
 * Opens MoreMenuActivity with the selection extras the home sends and taps every card: placeholder
 * cards must only toast, the tuition and invite cards must start their screens, and back must
 * finish the menu.
 */
package com.elraren.classcallparent.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.elraren.classcallparent.R;
import com.elraren.classcallparent.ui.tuition.TuitionInvoiceListActivity;
import com.elraren.classcallparent.ui.tuition.TuitionPaymentMethodActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreMenuActivityTest {

    @Test
    public void eachCardOpensItsScreenOrShowsItsToast() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreMenuActivity.class)
                .putExtra(MoreMenuActivity.EXTRA_CHILD_PROFILE_ID, 101)
                .putExtra(MoreMenuActivity.EXTRA_AFFILIATION_ID, 201L)
                .putExtra(MoreMenuActivity.EXTRA_CHILD_NAME, "김민준");
        MoreMenuActivity menu = Robolectric.buildActivity(MoreMenuActivity.class, intent).setup().get();
        assertEquals("더보기", ((TextView) menu.findViewById(R.id.txtMoreTitle)).getText().toString());
        // The subtitle is built from the child-name extra.
        assertEquals("김민준 · 추가 기능", ((TextView) menu.findViewById(R.id.txtMoreSubtitle)).getText().toString());

        menu.findViewById(R.id.cardMenuReport).performClick();
        assertEquals("보고서 화면은 다음 단계에서 연결합니다.", ShadowToast.getTextOfLatestToast());
        menu.findViewById(R.id.cardMenuAppManage).performClick();
        assertEquals("앱 관리 화면은 다음 단계에서 연결합니다.", ShadowToast.getTextOfLatestToast());
        // Neither placeholder card started anything.
        assertEquals(null, shadowOf(menu).getNextStartedActivity());

        // Each launch is popped by nextStarted, so every assert sees only the card just tapped.
        menu.findViewById(R.id.cardMenuTuitionInvoices).performClick();
        assertEquals(TuitionInvoiceListActivity.class.getName(), nextStarted(menu));
        menu.findViewById(R.id.cardMenuTuitionPaymentMethod).performClick();
        assertEquals(TuitionPaymentMethodActivity.class.getName(), nextStarted(menu));
        menu.findViewById(R.id.cardMenuFamilyInvite).performClick();
        assertEquals(FamilyInviteActivity.class.getName(), nextStarted(menu));

        menu.findViewById(R.id.btnBackMore).performClick();
        assertTrue(menu.isFinishing());
    }

    /**
     * Throws NullPointerException when the tap started nothing, failing the test.
     */
    private static String nextStarted(MoreMenuActivity menu) {
        return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
    }
}
