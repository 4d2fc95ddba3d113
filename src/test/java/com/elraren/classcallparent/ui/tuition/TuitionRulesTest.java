/*
 * Tests private rules of the tuition screens by calling them through reflection on activities
 * built without setup(), so no lifecycle method has run. It covers list status labels and colours,
 * detail labels and paid detection, card fields read from a registration's raw JSON, and how
 * PortOneWebViewActivity handles missing extras, intent: links and window.open popups.
 */
package com.elraren.classcallparent.ui.tuition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.elraren.classcallparent.R;
import com.elraren.classcallparent.model.ParentTuitionRegisterCompleteRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** The rules the tuition screens rest on: status labels and colours, paid detection, card fields, the card page's exit, links and popups. */
@RunWith(RobolectricTestRunner.class)
public class TuitionRulesTest {

    /**
     * Calls the first declared method with this name whatever its parameters, so for an overloaded
     * name the pick would depend on reflection order; only the class itself is searched, not
     * superclasses, and NoSuchMethodException is thrown when nothing matches.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void listStatusLabelsAndColours() throws Exception {
        TuitionInvoiceListActivity list = Robolectric.buildActivity(TuitionInvoiceListActivity.class).get();
        // Codes are trimmed and matched ignoring case, so " pay_open " gets the PAY_OPEN label; an
        // unknown code comes back unchanged, and blank or null gives a dash.
        String[][] labels = {{" pay_open ", "납부 대기"}, {"BILLED", "청구 생성"}, {"payment_pending", "결제 진행 중"},
                {"PAID", "납부 완료"}, {"SETTLED", "정산 완료"}, {"EXPIRED", "기한 만료"}, {"Cancelled", "취소"},
                {"REFUNDED", "REFUNDED"}, {"  ", "-"}, {null, "-"}};
        // The input code is the assertion message, so a failing row names itself.
        for (String[] l : labels) assertEquals(l[0], l[1], call(list, "statusLabel", l[0]));

        // Paid and settled share one colour, open and billed another, pending a third, and
        // anything else, null included, gets the remaining one.
        Object[][] colours = {{"paid", "#047857"}, {" SETTLED", "#047857"}, {"PAY_OPEN", "#C2410C"}, {"billed", "#C2410C"},
                {"PAYMENT_PENDING", "#1D4ED8"}, {"EXPIRED", "#4B5563"}, {null, "#4B5563"}};
        for (Object[] c : colours) {
            assertEquals(String.valueOf(c[0]), Color.parseColor((String) c[1]), call(list, "statusColor", c[0]));
        }
    }

    @Test
    public void detailStatusLabelsAndPaidDetection() throws Exception {
        TuitionInvoiceActivity detail = Robolectric.buildActivity(TuitionInvoiceActivity.class).get();
        // The detail screen labels PAY_OPEN and PAYMENT_PENDING differently from the list, so each
        // screen keeps its own table.
        assertEquals("청구 발송", call(detail, "statusLabel", "PAY_OPEN"));
        assertEquals("입금 대기", call(detail, "statusLabel", " payment_pending "));
        assertEquals("CANCELLED", call(detail, "statusLabel", "CANCELLED"));
        // Cast to Object so varargs passes a one-element array holding null, not a null array.
        assertEquals("-", call(detail, "statusLabel", (Object) null));

        // Only paid and settled count as paid, after trimming and ignoring case; pending and null
        // do not.
        assertEquals(true, call(detail, "isPaidStatus", " paid "));
        assertEquals(true, call(detail, "isPaidStatus", "Settled"));
        assertEquals(false, call(detail, "isPaidStatus", "PAY_OPEN"));
        assertEquals(false, call(detail, "isPaidStatus", "PAYMENT_PENDING"));
        assertEquals(false, call(detail, "isPaidStatus", (Object) null));
    }

    @Test
    public void cardFieldsAreReadFromTheRegistrationResult() throws Exception {
        TuitionPaymentMethodActivity screen = Robolectric.buildActivity(TuitionPaymentMethodActivity.class).get();

        ParentTuitionRegisterCompleteRequest nested = new ParentTuitionRegisterCompleteRequest("bk_1");
        // Nested card object: the empty company falls back to cardCompany, the non-empty number
        // wins over cardNumberMasked, and issueId wins over billingIssueToken for
        // provider_method_key.
        call(screen, "fillCardInfoFromRaw", nested,
                "{\"issueId\":\"pm_1\",\"billingIssueToken\":\"tok\",\"card\":{\"company\":\"\",\"cardCompany\":\"신한\","
                        + "\"number\":\"1234-****-****-5678\",\"cardNumberMasked\":\"x\",\"expYear\":\"28\",\"expMonth\":\"12\"}}");
        assertEquals("pm_1", nested.provider_method_key);
        assertEquals("신한", nested.card_company);
        assertEquals("1234-****-****-5678", nested.card_number_masked);
        assertEquals("28", nested.card_exp_year);
        assertEquals("12", nested.card_exp_month);

        ParentTuitionRegisterCompleteRequest flat = new ParentTuitionRegisterCompleteRequest("bk_2");
        // Flat shape: fields are read from the top level, billingIssueToken is used when issueId
        // is absent, and the missing expiry stays null.
        call(screen, "fillCardInfoFromRaw", flat,
                "{\"billingIssueToken\":\"tok\",\"cardCompany\":\"KB\",\"cardNumberMasked\":\"9876\"}");
        assertEquals("tok", flat.provider_method_key);
        assertEquals("KB", flat.card_company);
        assertEquals("9876", flat.card_number_masked);
        assertNull(flat.card_exp_year);

        ParentTuitionRegisterCompleteRequest bad = new ParentTuitionRegisterCompleteRequest("bk_3");
        // Text that is not JSON leaves every field unset except the billing key given to the
        // constructor.
        call(screen, "fillCardInfoFromRaw", bad, "not json");
        assertEquals("bk_3", bad.billing_key);
        assertNull(bad.provider_method_key);
        assertNull(bad.card_company);
    }

    @Test
    public void cardPageWithoutRequiredExtrasExitsCancelled() {
        // A whitespace-only channelKey is enough to make the page exit.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortOneWebViewActivity.class)
                .putExtra("storeId", "store-x").putExtra("channelKey", "  ").putExtra("customerId", "cust_1");
        // Only create() runs; the activity finishes with RESULT_CANCELED and its layout never
        // contains the web view.
        PortOneWebViewActivity page = Robolectric.buildActivity(PortOneWebViewActivity.class, intent).create().get();

        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertEquals("카드 등록 정보를 확인할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(page.findViewById(R.id.webViewPortOne));
    }

    @Test
    public void cardPageHandsIntentLinksToTheirAppAndOpensPopupsOverThePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortOneWebViewActivity.class)
                .putExtra("storeId", "store-x").putExtra("channelKey", "channel-x").putExtra("customerId", "cust_1");
        ActivityController<PortOneWebViewActivity> controller = Robolectric.buildActivity(PortOneWebViewActivity.class, intent).setup();
        PortOneWebViewActivity page = controller.get();
        WebView web = page.findViewById(R.id.webViewPortOne);

        // A card company's page sends the user on to its app with an intent: link
        Uri link = Uri.parse("intent://pay?order=1#Intent;scheme=cardapp;package=com.card.app;end");
        // A dynamic proxy implements WebResourceRequest with only getUrl answering; every other
        // method returns null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? link : null);
        // true means the web view does not load the link itself; an intent parsed from the URI is
        // started instead, taking scheme and package from the fragment.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals("cardapp://pay?order=1 com.card.app", started.getDataString() + " " + started.getPackage());

        // window.open: the popup lies over the page until the page closes it
        WebView.WebViewTransport transport = web.new WebViewTransport();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // onCreateWindow returns true and puts the new web view into the transport carried by the
        // message, under the same parent as the page.
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        assertEquals(web.getParent(), popup.getParent());
        // Closing the popup detaches it from its parent.
        chrome.onCloseWindow(popup);
        assertNull(popup.getParent());

        // A popup still open when the page is left goes with it
        chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        // Destroying the activity must also destroy a popup left open.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(transport.getWebView()).wasDestroyCalled());
    }
}
