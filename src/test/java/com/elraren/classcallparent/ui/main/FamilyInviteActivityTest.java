package com.elraren.classcallparent.ui.main;

import static com.elraren.classcallparent.ScreensTestSupport.api;
import static com.elraren.classcallparent.ScreensTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.ScreensTestSupport;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FamilyInviteActivityTest {

    private static final String PATH = "parent/family_invite";

    private FamilyInviteActivity screen;

    @Test
    public void statusShowsRoleCountsMembersAndPendingInvites() {
        ParentAuthResponse owner = ScreensTestSupport.signUp("김대표");
        String code = createInvite();
        ScreensTestSupport.signUp("이엄마");
        accept(code, "mother", "서연엄마", "01055556666");
        ScreensTestSupport.use(owner);
        String pending = createInvite();

        open(null);
        assertEquals("가족 대표\n연결된 추가 가족 1명 / 대기 중 초대 1개 / 최대 3명", text(R.id.txtFamilyStatus));
        assertEquals("가족 구성원\n• 대표 · 김대표 · " + owner.parent.phone + "\n• 가족 · 엄마 · 서연엄마 · 01055556666",
                text(R.id.txtFamilyMembers));
        assertTrue(createButton().isEnabled());
        assertTrue(pendingText().startsWith("• 코드 끝자리 " + pending.substring(2) + " · 가족초대\n  만료 "));
    }

    @Test
    public void createShowsTheNewCodeAndTheShareButton() {
        ScreensTestSupport.signUp("김대표");
        open(null);
        assertEquals("가족 미연결\n연결된 추가 가족 0명 / 대기 중 초대 0개 / 최대 3명", text(R.id.txtFamilyStatus));
        assertEquals("", text(R.id.txtFamilyMembers));
        assertEquals(View.GONE, screen.findViewById(R.id.btnShareFamilyInvite).getVisibility());

        createButton().performClick();
        AppTestSupport.runUntil(() -> text(R.id.txtFamilyStatus).contains("대기 중 초대 1개"));
        String code = text(R.id.txtInviteCode);
        assertTrue(code, code.matches("\\d{6}"));
        assertEquals("초대코드가 생성되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnShareFamilyInvite).getVisibility());
        assertTrue(text(R.id.txtFamilyStatus).startsWith("가족 대표\n"));
        assertTrue(pendingText().startsWith("• 코드 끝자리 " + code.substring(2)));
    }

    @Test
    public void cancelRemovesThePendingInvite() {
        ScreensTestSupport.signUp("김대표");
        createInvite();
        open(null);

        pendingButton("취소").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("이 대기 중 초대를 취소할까요?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.runUntil(() -> text(R.id.txtFamilyStatus).contains("대기 중 초대 0개"));
        assertEquals("초대가 취소되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pendingList().getChildCount());
    }

    @Test
    public void cancelThenNewReplacesTheCode() {
        ScreensTestSupport.signUp("김대표");
        String old = createInvite();
        open(null);

        pendingButton("취소 후 새 코드").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("기존 대기 초대를 취소하고 새 초대코드를 만들까요?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.runUntil(() -> text(R.id.txtInviteCode).length() == 6
                && pendingText().startsWith("• 코드 끝자리 " + text(R.id.txtInviteCode).substring(2)));
        assertNotEquals(old, text(R.id.txtInviteCode));
        assertTrue(text(R.id.txtFamilyStatus).contains("대기 중 초대 1개"));
        assertEquals("초대코드가 생성되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptJoinsTheFamilyOfTheCode() {
        ScreensTestSupport.signUp("김대표");
        String code = createInvite();
        ScreensTestSupport.signUp("박아빠");
        open(null);

        fill(code.substring(0, 3) + "-" + code.substring(3), 1, " 민준아빠 ", "010-7777-8888", "");
        accept().performClick();
        AppTestSupport.runUntil(() -> text(R.id.txtFamilyStatus).startsWith("가족 구성원\n"));
        assertEquals("가족 연결이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("가족 구성원\n연결된 추가 가족 1명 / 대기 중 초대 0개 / 최대 3명", text(R.id.txtFamilyStatus));
        assertTrue(text(R.id.txtFamilyMembers).endsWith("• 가족 · 아빠 · 민준아빠 · 01077778888"));
        assertEquals("", text(R.id.etFamilyInviteCode));
        assertEquals("", text(R.id.etFamilyDisplayName));
        assertEquals(0, ((Spinner) screen.findViewById(R.id.spFamilyRelationship)).getSelectedItemPosition());
        assertFalse(createButton().isEnabled());
    }

    @Test
    public void acceptChecksCodeRelationshipNameAndPhoneInThatOrderThenShowsTheServersAnswer() {
        ScreensTestSupport.signUp("박아빠");
        open(null);
        String[] expected = {"6자리 초대코드를 입력해 주세요.", "가족관계를 선택해 주세요.", "이름을 입력해 주세요.", "휴대폰 번호를 입력해 주세요."};
        String[][] forms = {{"12-345", "0", "", ""}, {"123 456", "0", "", ""}, {"123456", "2", "  ", ""}, {"123456", "2", "엄마", "010-123-456"}};
        for (int i = 0; i < forms.length; i++) {
            fill(forms[i][0], Integer.parseInt(forms[i][1]), forms[i][2], forms[i][3], "");
            accept().performClick();
            assertEquals(expected[i], ShadowToast.getTextOfLatestToast());
            assertTrue(accept().isEnabled());
        }

        fill("000000", 8, "엄마", "01012341234", " mom@example.com ");
        accept().performClick();
        assertFalse(accept().isEnabled());
        AppTestSupport.runUntil(() -> accept().isEnabled());
        assertEquals("유효하지 않거나 만료된 초대코드입니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("000000", text(R.id.etFamilyInviteCode));
    }

    @Test
    public void shareOpensTheKakaoWebSharerWithTheInvite() throws Exception {
        ScreensTestSupport.signUp("김대표");
        String code = createdOnScreen();

        screen.findViewById(R.id.btnShareFamilyInvite).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri url = view.getData();
        assertEquals("https://sharer.kakao.com/talk/friends/picker/easylink", url.buildUpon().clearQuery().build().toString());
        JSONObject template = new JSONObject(url.getQueryParameter("validation_params")).getJSONObject("template_object");
        String invite = "https://family-app.example/service/parent/invite.php?code=" + code;
        assertEquals("text", template.getString("object_type"));
        assertTrue(template.getString("text").contains("초대코드: " + code + "\n"));
        assertEquals(invite, template.getJSONObject("link").getString("web_url"));
        assertEquals("초대 수락 안내 열기", template.getJSONArray("buttons").getJSONObject(0).getString("title"));
        assertEquals("https://family-app.example/service/parent/download.php?code=" + code,
                template.getJSONArray("buttons").getJSONObject(1).getJSONObject("link").getString("mobile_web_url"));
    }

    @Test
    public void shareFallsBackToAPlainTextShareWhenNoBrowserOpensTheSharer() {
        ScreensTestSupport.signUp("김대표");
        String code = createdOnScreen();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        ComponentName talk = new ComponentName("com.kakao.talk", "com.kakao.talk.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(talk);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(talk, send);

        screen.findViewById(R.id.btnShareFamilyInvite).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.kakao.talk", share.getPackage());
        assertEquals("ClassCall 가족초대", share.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("초대코드: " + code + "\n\n"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://family-app.example/service/parent/invite.php?code=" + code));
    }

    @Test
    public void anInviteLinkOpensTheScreenWithItsCode() {
        ScreensTestSupport.signUp("박아빠");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://family-app.example/service/parent/invite.php?code=123-456"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ComponentName target = link.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        assertEquals(FamilyInviteActivity.class.getName(), target.getClassName());

        ActivityController<FamilyInviteActivity> controller = open(link.setComponent(target));
        assertEquals("123456", text(R.id.etFamilyInviteCode));

        controller.newIntent(new Intent(link).setData(Uri.parse("https://family-app.example/service/parent/invite.php?code=654321")));
        assertEquals("654321", text(R.id.etFamilyInviteCode));
        controller.newIntent(new Intent(link).setData(Uri.parse("https://family-app.example/service/parent/invite.php?code=65432")));
        assertEquals("654321", text(R.id.etFamilyInviteCode));
    }

    private ActivityController<FamilyInviteActivity> open(Intent intent) {
        ActivityController<FamilyInviteActivity> controller = Robolectric.buildActivity(FamilyInviteActivity.class,
                intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), FamilyInviteActivity.class)).setup();
        screen = controller.get();
        AppTestSupport.runUntil(() -> text(R.id.txtFamilyStatus).length() > 0);
        return controller;
    }

    private String createdOnScreen() {
        open(null);
        createButton().performClick();
        AppTestSupport.runUntil(() -> text(R.id.txtInviteCode).length() == 6);
        return text(R.id.txtInviteCode);
    }

    private static String createInvite() {
        return call(api().createFamilyInvite(PATH, "create", Map.of("invite_memo", "가족초대"))).code;
    }

    private static void accept(String code, String relationship, String name, String phone) {
        assertTrue(call(api().acceptFamilyInvite(PATH, "accept",
                Map.of("code", code, "relationship", relationship, "display_name", name, "phone", phone, "email", ""))).ok);
    }

    private void fill(String code, int relationship, String name, String phone, String email) {
        ((EditText) screen.findViewById(R.id.etFamilyInviteCode)).setText(code);
        ((Spinner) screen.findViewById(R.id.spFamilyRelationship)).setSelection(relationship);
        ((EditText) screen.findViewById(R.id.etFamilyDisplayName)).setText(name);
        ((EditText) screen.findViewById(R.id.etFamilyPhone)).setText(phone);
        ((EditText) screen.findViewById(R.id.etFamilyEmail)).setText(email);
    }

    private Button createButton() {
        return screen.findViewById(R.id.btnCreateFamilyInvite);
    }

    private Button accept() {
        return screen.findViewById(R.id.btnAcceptFamilyInvite);
    }

    private LinearLayout pendingList() {
        return screen.findViewById(R.id.layoutPendingFamilyInvites);
    }

    /** The first pending invite card's text (the list's child 0 is its title). */
    private String pendingText() {
        if (pendingList().getChildCount() < 2) return "";
        return ((TextView) ((ViewGroup) pendingList().getChildAt(1)).getChildAt(0)).getText().toString();
    }

    private Button pendingButton(String label) {
        ViewGroup actions = (ViewGroup) ((ViewGroup) pendingList().getChildAt(1)).getChildAt(1);
        for (int i = 0; i < actions.getChildCount(); i++) {
            Button b = (Button) actions.getChildAt(i);
            if (label.contentEquals(b.getText())) return b;
        }
        throw new AssertionError("no button " + label);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
