/*
 * Drives the family invite screen against the test server. Tests sign up one parent as owner and,
 * for accepting, a second parent who becomes the signed-in account. Invites are made either
 * through the API with createInvite or on the screen with createOnScreen. open builds the screen
 * and waits for the first status text, which arrives from the server after setup. Checks read the
 * status line, the invite code, the pending invite cards through pendingText and confirmPending,
 * the toasts, and the intents started for sharing.
 */
package com.elraren.classcallparent.ui.main;

import static com.elraren.classcallparent.AppTestSupport.runUntil;
import static com.elraren.classcallparent.ScreensTestSupport.api;
import static com.elraren.classcallparent.ScreensTestSupport.call;
import static com.elraren.classcallparent.ScreensTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.model.ParentAuthResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FamilyInviteActivityTest {

    /**
     * Path given to the API's family invite call together with the action create.
     */
    private static final String PATH = "parent/family_invite";
    /**
     * Base of the invite link; the code is appended as the value of the code query.
     */
    private static final String LINK = "https://family-app.example/service/parent/invite.php?code=";

    private FamilyInviteActivity screen;

    @Test
    public void statusOfANewParentThenCreateMakesItOwnerWithTheCodeShownAndShareable() {
        signUp("김대표");
        open(null);
        // A new parent has no family: zero extra members, zero pending invites, a limit of 3, and
        // no share button because there is no code.
        assertEquals("가족 미연결\n연결된 추가 가족 0명 / 대기 중 초대 0개 / 최대 3명", text(R.id.txtFamilyStatus));
        assertEquals(View.GONE, screen.findViewById(R.id.btnShareFamilyInvite).getVisibility());

        screen.findViewById(R.id.btnCreateFamilyInvite).performClick();
        // Creating an invite makes the parent owner with one pending invite; the status is polled
        // because it changes only after the server reply.
        runUntil(() -> text(R.id.txtFamilyStatus).startsWith("가족 대표\n연결된 추가 가족 0명 / 대기 중 초대 1개"));
        assertEquals("초대코드가 생성되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(text(R.id.txtInviteCode).matches("\\d{6}"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnShareFamilyInvite).getVisibility());
        // The card shows the code from its third digit on, so for 123456 it reads 3456.
        assertTrue(pendingText().startsWith("• 코드 끝자리 " + text(R.id.txtInviteCode).substring(2)));
    }

    @Test
    public void cancelThenNewReplacesTheCodeAndCancelRemovesIt() {
        signUp("김대표");
        // This invite exists before the screen opens, so it shows as the pending card.
        String old = createInvite();
        open(null);
        // The replace action asks first; confirming it cancels the old invite and makes a new one.
        assertEquals("기존 대기 초대를 취소하고 새 초대코드를 만들까요?", confirmPending("취소 후 새 코드"));
        // Waits until a six-digit code shows and the card matches it.
        runUntil(() -> text(R.id.txtInviteCode).length() == 6
                && pendingText().startsWith("• 코드 끝자리 " + text(R.id.txtInviteCode).substring(2)));
        assertNotEquals(old, text(R.id.txtInviteCode));
        assertTrue(text(R.id.txtFamilyStatus).contains("대기 중 초대 1개"));

        assertEquals("이 대기 중 초대를 취소할까요?", confirmPending("취소"));
        runUntil(() -> text(R.id.txtFamilyStatus).contains("대기 중 초대 0개"));
        assertEquals("초대가 취소되었습니다.", ShadowToast.getTextOfLatestToast());
        // With the only invite cancelled, the list holds just its title, so pendingText gives "".
        assertEquals("", pendingText());
    }

    @Test
    public void acceptJoinsTheFamilyOfTheCode() {
        ParentAuthResponse owner = signUp("김대표");
        String code = createInvite();
        // Signing up the second parent makes that parent the account the screen acts for.
        signUp("박아빠");
        open(null);
        // The code is typed with a dash, the name with spaces and the phone with dashes; the
        // member list shows the trimmed name and the digits-only phone.
        fill(code.substring(0, 3) + "-" + code.substring(3), 1, " 민준아빠 ", "010-7777-8888");
        screen.findViewById(R.id.btnAcceptFamilyInvite).performClick();
        runUntil(() -> text(R.id.txtFamilyStatus).startsWith("가족 구성원\n연결된 추가 가족 1명 / 대기 중 초대 0개"));
        assertEquals("가족 연결이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("가족 구성원\n• 대표 · 김대표 · " + owner.parent.phone + "\n• 가족 · 아빠 · 민준아빠 · 01077778888",
                text(R.id.txtFamilyMembers));
        // On success the form is cleared and the relationship spinner goes back to its first
        // entry.
        assertEquals("", text(R.id.etFamilyInviteCode) + text(R.id.etFamilyDisplayName) + text(R.id.etFamilyPhone));
        assertEquals(0, ((Spinner) screen.findViewById(R.id.spFamilyRelationship)).getSelectedItemPosition());
        // A family member can no longer create invites.
        assertFalse(screen.findViewById(R.id.btnCreateFamilyInvite).isEnabled());
    }

    @Test
    public void acceptChecksCodeRelationshipNameAndPhoneInThatOrderThenShowsTheServersAnswer() {
        signUp("박아빠");
        open(null);
        // Each case fails on one field while the fields before it pass: the dash in 12-345 leaves
        // five digits; 123 456 still gives six digits, so relationship 0 is caught next; then the
        // blank name; then the nine-digit phone.
        Object[][] cases = {{"12-345", 0, "", "", "6자리 초대코드를 입력해 주세요."}, {"123 456", 0, "", "", "가족관계를 선택해 주세요."},
                {"123456", 2, "  ", "", "이름을 입력해 주세요."}, {"123456", 2, "엄마", "010-123-456", "휴대폰 번호를 입력해 주세요."}};
        for (Object[] c : cases) {
            fill((String) c[0], (int) c[1], (String) c[2], (String) c[3]);
            screen.findViewById(R.id.btnAcceptFamilyInvite).performClick();
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        fill("000000", 8, "엄마", "01012341234");
        View accept = screen.findViewById(R.id.btnAcceptFamilyInvite);
        accept.performClick();
        // The button is disabled while the request runs and enabled again when it ends.
        assertFalse(accept.isEnabled());
        runUntil(accept::isEnabled);
        assertEquals("유효하지 않거나 만료된 초대코드입니다.", ShadowToast.getTextOfLatestToast());
        // A refused code stays in the field.
        assertEquals("000000", text(R.id.etFamilyInviteCode));
    }

    @Test
    public void shareOpensTheKakaoWebSharerWithTheInvite() throws Exception {
        signUp("김대표");
        String code = createOnScreen();
        screen.findViewById(R.id.btnShareFamilyInvite).performClick();
        // The share button opens the Kakao web sharer with ACTION_VIEW, and its query carries the
        // message template as JSON in validation_params.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://sharer.kakao.com/talk/friends/picker/easylink", view.getData().buildUpon().clearQuery().toString());
        JSONObject template = new JSONObject(view.getData().getQueryParameter("validation_params")).getJSONObject("template_object");
        assertTrue(template.getString("text").contains("초대코드: " + code + "\n"));
        assertEquals(LINK + code, template.getJSONObject("link").getString("web_url"));
        // The template's second button leads to the download page for the same code.
        assertEquals("앱 설치 안내 보기", template.getJSONArray("buttons").getJSONObject(1).getString("title"));
        assertEquals("https://family-app.example/service/parent/download.php?code=" + code,
                template.getJSONArray("buttons").getJSONObject(1).getJSONObject("link").getString("mobile_web_url"));
    }

    @Test
    public void shareFallsBackToAPlainTextShareWhenNoBrowserOpensTheSharer() throws Exception {
        signUp("김대표");
        String code = createOnScreen();
        // With checkActivities on, Robolectric starts only intents that resolve. No activity takes
        // the sharer URL, and the only target added is one that accepts ACTION_SEND text/plain, so
        // the share goes to that package as plain text.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowPackageManager pm = shadowOf(AppTestSupport.app().getPackageManager());
        ComponentName talk = new ComponentName("com.kakao.talk", "com.kakao.talk.Share");
        pm.addActivityIfNotPresent(talk);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(talk, send);

        screen.findViewById(R.id.btnShareFamilyInvite).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " com.kakao.talk", share.getAction() + " " + share.getPackage());
        // The text share holds the code followed by a blank line, and the invite link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("초대코드: " + code + "\n\n"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(LINK + code));
    }

    @Test
    public void anInviteLinkOpensTheScreenWithItsCode() {
        signUp("박아빠");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "123-456")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest's filters route the browsable invite link to this screen.
        ComponentName target = link.resolveActivity(AppTestSupport.app().getPackageManager());
        assertEquals(FamilyInviteActivity.class.getName(), target.getClassName());
        ActivityController<FamilyInviteActivity> controller = open(link.setComponent(target));
        // The dash in the link's code is dropped when the field is filled.
        assertEquals("123456", text(R.id.etFamilyInviteCode));

        // newIntent on the open screen replaces the code with the new link's code.
        controller.newIntent(new Intent(link).setData(Uri.parse(LINK + "654321")));
        assertEquals("654321", text(R.id.etFamilyInviteCode));
        controller.newIntent(new Intent(link).setData(Uri.parse(LINK + "65432")));
        // A five-digit code is ignored, and the previous code stays.
        assertEquals("654321", text(R.id.etFamilyInviteCode));
    }

    private ActivityController<FamilyInviteActivity> open(Intent intent) {
        // A null intent opens the screen plainly, without a link.
        ActivityController<FamilyInviteActivity> controller = Robolectric.buildActivity(FamilyInviteActivity.class,
                intent != null ? intent : new Intent(AppTestSupport.app(), FamilyInviteActivity.class)).setup();
        screen = controller.get();
        // The status text stays empty until the first server answer.
        runUntil(() -> text(R.id.txtFamilyStatus).length() > 0);
        return controller;
    }

    private String createOnScreen() {
        open(null);
        screen.findViewById(R.id.btnCreateFamilyInvite).performClick();
        // The code shows once the create request returns.
        runUntil(() -> text(R.id.txtInviteCode).length() == 6);
        return text(R.id.txtInviteCode);
    }

    private static String createInvite() {
        // Creates an invite for the signed-in parent straight through the API and returns its
        // code.
        return call(api().createFamilyInvite(PATH, "create", Map.of("invite_memo", "가족초대"))).code;
    }

    private void fill(String code, int relationship, String name, String phone) {
        ((EditText) screen.findViewById(R.id.etFamilyInviteCode)).setText(code);
        ((Spinner) screen.findViewById(R.id.spFamilyRelationship)).setSelection(relationship);
        ((EditText) screen.findViewById(R.id.etFamilyDisplayName)).setText(name);
        ((EditText) screen.findViewById(R.id.etFamilyPhone)).setText(phone);
    }

    /** The first pending invite card (after the list's title): its text, or "" when there is none. */
    private String pendingText() {
        ViewGroup list = screen.findViewById(R.id.layoutPendingFamilyInvites);
        // Child 0 of the list is its title, so the first card is child 1, and the card's own first
        // child holds its text.
        return list.getChildCount() < 2 ? "" : ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getText().toString();
    }

    /** Taps a button of the first pending invite card and confirms; gives the dialog's question. */
    private String confirmPending(String label) {
        // The card's second child is its row of action buttons; the one whose text equals label is
        // tapped.
        ViewGroup card = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.layoutPendingFamilyInvites)).getChildAt(1);
        ViewGroup actions = (ViewGroup) card.getChildAt(1);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (label.contentEquals(((Button) actions.getChildAt(i)).getText())) actions.getChildAt(i).performClick();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String question = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The question is read before confirming, because the positive button dismisses the
        // dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return question;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
