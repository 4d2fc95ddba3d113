/*
 * Drives TuitionPaymentMethodActivity after a fresh seeded sign-in, each time waiting until the
 * status text is filled. With no card it shows the empty state and a register button. With a card
 * registered through the API beforehand it shows the company with the last four digits,
 * registration meta and auto-charge text. Registering goes through two confirm dialogs to the card
 * page, whose simulated success sends card fields back for the screen to store and show, and
 * cancelling the second dialog must re-enable the button.
 */
package com.elraren.classcallparent.ui.tuition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import android.widget.Button;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TuitionPaymentMethodActivityTest {

    private TuitionPaymentMethodActivity screen;

    @Before
    public void signIn() {
        TuitionScreens.freshSignIn();
    }

    private void open() {
        screen = Robolectric.buildActivity(TuitionPaymentMethodActivity.class).setup().get();
        // An empty status text means the load has not finished yet.
        AppTestSupport.runUntil(() -> text(R.id.txtPaymentMethodStatus).length() > 0);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void statusWithoutACard() {
        open();

        assertEquals("등록된 카드 없음", text(R.id.txtPaymentMethodStatus));
        assertEquals("등록된 결제카드가 없습니다.", text(R.id.txtPaymentMethodTitle));
        assertEquals("-", text(R.id.txtPaymentMethodMeta));
        assertEquals("카드 등록", text(R.id.btnRegisterOrChangeCard));
        assertTrue(screen.findViewById(R.id.btnRegisterOrChangeCard).isEnabled());
    }

    @Test
    public void statusWithACard() throws Exception {
        ParentTuitionRegisterCompleteRequest card = new ParentTuitionRegisterCompleteRequest("bk_seed");
        // Company and masked number are set on the request so the server stores them for the
        // screen to display.
        card.card_company = "국민";
        card.card_number_masked = "4321-****-****-8765";
        assertTrue(ApiClient.get(AppTestSupport.app()).create(ParentApiService.class)
                .parentTuitionRegisterComplete(card).execute().body().ok);
        open();

        assertEquals("등록됨", text(R.id.txtPaymentMethodStatus));
        // Only the last four digits of the masked number follow the company: 4321-****-****-8765
        // shows as 8765.
        assertEquals("국민 8765", text(R.id.txtPaymentMethodTitle));
        assertTrue(text(R.id.txtPaymentMethodMeta).startsWith("결제대행사: PORTONE\n등록일: 20"));
        assertTrue(text(R.id.txtAutoChargeStatus).startsWith("자동결제가 설정되어 있습니다."));
        assertEquals("카드 변경", text(R.id.btnRegisterOrChangeCard));
    }

    @Test
    public void registerACardThroughTheCardPage() throws Exception {
        open();

        ((Button) screen.findViewById(R.id.btnRegisterOrChangeCard)).performClick();
        TuitionScreens.confirm("카드를 등록하시겠습니까?");
        TuitionScreens.confirm("테스트 카드 등록 안내");
        TuitionScreens card = TuitionScreens.cardPageOpenedBy(screen);
        assertEquals("cust_parent_1", card.request.intent.getStringExtra("customerId"));
        // The raw JSON nests company and number under card, read as TuitionRulesTest checks for
        // fillCardInfoFromRaw, so the title becomes the company followed by 5678.
        card.succeed("bk_test_tpm", "{\"transactionType\":\"ISSUE_BILLING_KEY\",\"billingKey\":\"bk_test_tpm\","
                + "\"issueId\":\"pm_1\",\"card\":{\"company\":\"신한\",\"number\":\"1234-****-****-5678\",\"expYear\":\"28\",\"expMonth\":\"12\"}}");
        AppTestSupport.runUntil(() -> "등록됨".equals(text(R.id.txtPaymentMethodStatus)));

        assertEquals("신한 5678", text(R.id.txtPaymentMethodTitle));
        assertEquals("카드 변경", text(R.id.btnRegisterOrChangeCard));
        assertEquals("카드가 등록되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnTheTestNoticeGivesTheScreenBack() {
        open();

        ((Button) screen.findViewById(R.id.btnRegisterOrChangeCard)).performClick();
        TuitionScreens.confirm("카드를 등록하시겠습니까?");
        // The button is disabled while the flow runs; waiting for both a showing dialog and the
        // disabled button makes the cancel land on the second dialog.
        AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !screen.findViewById(R.id.btnRegisterOrChangeCard).isEnabled());
        // cancel() acts as back on the dialog, after which the screen must give the button back.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.scrollPaymentMethod).getVisibility());
        assertTrue(screen.findViewById(R.id.btnRegisterOrChangeCard).isEnabled());
    }
}
