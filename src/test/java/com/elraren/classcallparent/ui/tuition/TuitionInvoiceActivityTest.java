/*
 * Drives TuitionInvoiceActivity against server state that TuitionScreens.freshSignIn resets before
 * every test, with the seeded parent signed in. Each test opens the screen by invoice id or
 * notification id, then waits until the pay button has text, which marks the detail load as done.
 * Paying is checked three ways: with a card registered beforehand through the API, with no card
 * where confirm dialogs lead to the card page that is then left with back, and with a card page
 * whose bridge reports success. One test destroys the screen mid-request and expects no dialog
 * afterwards.
 */
package com.elraren.classcallparent.ui.tuition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.ParentTuitionRegisterCompleteRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TuitionInvoiceActivityTest {

    private TuitionInvoiceActivity invoice;

    @Before
    public void signIn() {
        TuitionScreens.freshSignIn();
    }

    /**
     * The extra name selects how the screen looks the invoice up; id is put as a long, so int
     * literals from callers widen to long.
     */
    private void open(String extra, long id) {
        Intent intent = new Intent(AppTestSupport.app(), TuitionInvoiceActivity.class).putExtra(extra, id);
        invoice = Robolectric.buildActivity(TuitionInvoiceActivity.class, intent).setup().get();
        // An empty pay button means the detail has not arrived yet; asserting before this would
        // read blank views.
        AppTestSupport.runUntil(() -> pay().getText().length() > 0);
    }

    private String text(int id) {
        return ((TextView) invoice.findViewById(id)).getText().toString();
    }

    private Button pay() {
        return invoice.findViewById(R.id.btnGoPay);
    }

    /** Taps pay and waits until the pay button shows this text. */
    private void payAndWaitFor(String buttonText) {
        pay().performClick();
        // contentEquals compares with the CharSequence the button holds, so no String copy of it
        // is needed.
        AppTestSupport.runUntil(() -> buttonText.contentEquals(pay().getText()));
    }

    @Test
    public void detailByInvoiceId() {
        open(TuitionInvoiceActivity.EXTRA_INVOICE_ID, 401);

        assertEquals("이번 달 수학 교육비", text(R.id.txtInvoiceTitle));
        assertEquals("청구 발송", text(R.id.txtInvoiceStatus));
        assertTrue(text(R.id.txtInvoiceMeta).startsWith("청구번호: INV-401\n학부모: 김하나 (01012345678)\n기간: "));
        LinearLayout items = invoice.findViewById(R.id.layoutInvoiceItems);
        // Two item rows; the checks read the second row (index 1), whose amount is formatted with
        // thousands separators and the won suffix.
        assertEquals(2, items.getChildCount());
        assertEquals("교재비", ((TextView) items.getChildAt(1).findViewById(R.id.txtInvoiceItemName)).getText().toString());
        assertEquals("30,000원", ((TextView) items.getChildAt(1).findViewById(R.id.txtInvoiceItemAmount)).getText().toString());
        assertEquals("310,000원", text(R.id.txtInvoiceTotal));
        assertEquals("결제하기", text(R.id.btnGoPay));
        assertTrue(pay().isEnabled());

        invoice.findViewById(R.id.btnInvoiceList).performClick();
        assertEquals(TuitionInvoiceListActivity.class.getName(),
                shadowOf(invoice).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailByNotificationId() {
        // Notification 706 resolves to invoice INV-402, so the screen maps a notification to its
        // invoice instead of using the id as an invoice id.
        open(TuitionInvoiceActivity.EXTRA_NOTIFICATION_ID, 706);

        assertEquals("이번 달 영어 교육비", text(R.id.txtInvoiceTitle));
        assertTrue(text(R.id.txtInvoiceMeta).startsWith("청구번호: INV-402\n"));
        assertFalse(invoice.isFinishing());
    }

    @Test
    public void payWithARegisteredCardPaysAndReloadsAsPaid() throws Exception {
        ParentApiService api = ApiClient.get(AppTestSupport.app()).create(ParentApiService.class);
        // Registers a card directly through the API before the screen opens, so pressing pay goes
        // straight to payment with no card dialogs.
        assertTrue(api.parentTuitionRegisterComplete(new ParentTuitionRegisterCompleteRequest("bk_seed")).execute().body().ok);
        open(TuitionInvoiceActivity.EXTRA_INVOICE_ID, 402);

        // The button switching to this label is the signal that payment went through and the
        // invoice reloaded as paid.
        payAndWaitFor("이미 납부 완료");

        assertEquals("결제가 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("납부 완료", text(R.id.txtInvoiceStatus));
        assertEquals("이미 납부 완료된 청구서입니다.", text(R.id.txtInvoiceHint));
        assertFalse(pay().isEnabled());
    }

    @Test
    public void payWithNoCardLeadsToTheCardPageWhereNothingAnswersSoItIsCancelled() {
        open(TuitionInvoiceActivity.EXTRA_INVOICE_ID, 401);

        pay().performClick();
        // Without a card, two dialogs stand between pay and the card page, and each is confirmed
        // in this order.
        TuitionScreens.confirm("카드 등록이 필요합니다");
        TuitionScreens.confirm("테스트 카드 등록 안내");
        TuitionScreens card = TuitionScreens.cardPageOpenedBy(invoice);

        // The card page receives store, channel and customer values as intent extras, and the
        // store value also appears in the HTML it loads.
        assertEquals("store-standin-0001", card.request.intent.getStringExtra("storeId"));
        assertEquals("channel-key-standin-0001", card.request.intent.getStringExtra("channelKey"));
        assertEquals("cust_parent_1", card.request.intent.getStringExtra("customerId"));
        String html = shadowOf(card.webView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<script src=\"https://cdn.portone.io/v2/browser-sdk.js\"></script>"));
        assertTrue(html.contains("storeId: \"store-standin-0001\""));
        // No script runs here: the page never answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds of looper time pass with no JavaScript evaluated and the page still open,
        // so the invoice screen keeps waiting with its preparing text on the button.
        assertNull(shadowOf(card.webView()).getLastEvaluatedJavascript());
        assertFalse(card.page.isFinishing());
        assertEquals("카드 등록 준비 중...", text(R.id.btnGoPay));

        // back() finishes the page and delivers its result to the invoice screen, which then
        // restores the pay button and shows the cancel toast.
        card.back();

        assertEquals("카드 등록이 취소되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("결제하기", text(R.id.btnGoPay));
        assertTrue(pay().isEnabled());
    }

    @Test
    public void leavingWhileThePayRequestRunsShowsNoDialogOnTheScreenLeft() throws Exception {
        Intent intent = new Intent(AppTestSupport.app(), TuitionInvoiceActivity.class)
                .putExtra(TuitionInvoiceActivity.EXTRA_INVOICE_ID, 401L);
        // Built through the controller rather than open() so the test can drive the later
        // lifecycle steps itself.
        ActivityController<TuitionInvoiceActivity> screen = Robolectric.buildActivity(TuitionInvoiceActivity.class, intent).setup();
        invoice = screen.get();
        AppTestSupport.runUntil(() -> pay().getText().length() > 0);

        pay().performClick();
        // The screen is torn down while the pay request may still be running.
        screen.pause().stop().destroy();
        // Alternates looper time with real sleeps for about a second so work on background threads
        // can finish and post back; a dialog shown after destroy would then be caught below.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(30);
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRegistrationThatSucceedsStoresTheCardThenPays() throws Exception {
        open(TuitionInvoiceActivity.EXTRA_INVOICE_ID, 401);

        pay().performClick();
        TuitionScreens.confirm("카드 등록이 필요합니다");
        TuitionScreens.confirm("테스트 카드 등록 안내");
        // succeed plays the page's success callback with a billing key and raw JSON, then hands
        // the page's result to the invoice screen, which stores the card and continues to payment.
        TuitionScreens.cardPageOpenedBy(invoice).succeed("bk_test_401", "{\"transactionType\":\"ISSUE_BILLING_KEY\",\"billingKey\":\"bk_test_401\"}");
        AppTestSupport.runUntil(() -> "이미 납부 완료".contentEquals(pay().getText()));

        assertEquals("납부 완료", text(R.id.txtInvoiceStatus));
        // The server now reports a payment method, so the card was stored as well as the invoice
        // paid.
        assertTrue(ApiClient.get(AppTestSupport.app()).create(ParentApiService.class)
                .parentTuitionPaymentMethodStatus("parent/tuition/payment_method/status").execute().body().has_payment_method);
    }
}
