/*
 * Checks TuitionInvoiceListActivity after a fresh seeded sign-in: once the list loads, rows are
 * added to layoutInvoiceList with title, meta, amount and a coloured status, and tapping a row
 * starts TuitionInvoiceActivity with that invoice's id. A second test signs up a new parent who
 * has no invoices and expects the empty text, while the scroll view stays visible.
 */
package com.elraren.classcallparent.ui.tuition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.ScreensTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TuitionInvoiceListActivityTest {

    @Before
    public void signIn() {
        TuitionScreens.freshSignIn();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheParentsInvoicesAndARowOpensItsInvoice() {
        TuitionInvoiceListActivity list = Robolectric.buildActivity(TuitionInvoiceListActivity.class).setup().get();
        LinearLayout rows = list.findViewById(R.id.layoutInvoiceList);
        // Rows arrive asynchronously; waiting for the first child keeps the count from reading an
        // unloaded list.
        AppTestSupport.runUntil(() -> rows.getChildCount() > 0);

        assertEquals(3, rows.getChildCount());
        View first = rows.getChildAt(0);
        assertEquals("이번 달 수학 교육비", text(first, R.id.txtTuitionSummaryTitle));
        assertTrue(text(first, R.id.txtTuitionSummaryMeta).startsWith("김민준 · 납부기한 20"));
        assertEquals("310,000원", text(first, R.id.txtTuitionSummaryAmount));
        assertEquals("납부 대기", text(first, R.id.txtTuitionSummaryStatus));
        // The open status uses the colour the list gives to open invoices; TuitionRulesTest checks
        // the full label and colour tables.
        assertEquals(Color.parseColor("#C2410C"),
                ((TextView) first.findViewById(R.id.txtTuitionSummaryStatus)).getCurrentTextColor());
        assertEquals("납부 완료", text(rows.getChildAt(2), R.id.txtTuitionSummaryStatus));
        assertEquals(View.GONE, list.findViewById(R.id.txtInvoiceListEmpty).getVisibility());

        first.performClick();
        // follow builds the activity the list just started, so the detail screen loads against the
        // same signed-in state.
        TuitionInvoiceActivity invoice = AppTestSupport.follow(list);
        assertEquals(401L, invoice.getIntent().getLongExtra(TuitionInvoiceActivity.EXTRA_INVOICE_ID, 0));
        AppTestSupport.runUntil(() -> text(invoice.getWindow().getDecorView(), R.id.txtInvoiceTitle).length() > 0);
        assertEquals("이번 달 수학 교육비", text(invoice.getWindow().getDecorView(), R.id.txtInvoiceTitle));
    }

    @Test
    public void newParentWithoutInvoicesSeesTheEmptyList() throws Exception {
        // A parent who has just signed up by email, through the app's API, has no invoices yet.
        ScreensTestSupport.signUp("새학부모");

        TuitionInvoiceListActivity list = Robolectric.buildActivity(TuitionInvoiceListActivity.class).setup().get();
        View empty = list.findViewById(R.id.txtInvoiceListEmpty);
        AppTestSupport.runUntil(() -> empty.getVisibility() == View.VISIBLE);

        assertEquals("받은 청구서가 없습니다.", text(list.getWindow().getDecorView(), R.id.txtInvoiceListEmpty));
        assertEquals(0, ((LinearLayout) list.findViewById(R.id.layoutInvoiceList)).getChildCount());
        // The empty message shows alongside the list container: the scroll view stays visible,
        // just with no rows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.scrollInvoiceList).getVisibility());
    }
}
