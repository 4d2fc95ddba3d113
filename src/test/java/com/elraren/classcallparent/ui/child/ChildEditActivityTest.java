/*
 * Drives the child edit screen. The setup signs up a parent and creates one child through the test
 * API, and open passes that child's id, name and birthdate plus a chosen gender as intent extras.
 * Tests edit fields on the screen and then read the stored child back through the API to see what
 * save sent. The birthdate changes only through a dialog, which enterBirthdate fills and confirms.
 * avatar gives the image view whose background follows the gender and whose picture follows the
 * picked photo.
 */
package com.elraren.classcallparent.ui.child;

import static com.elraren.classcallparent.ScreensTestSupport.api;
import static com.elraren.classcallparent.ScreensTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.ScreensTestSupport;
import com.elraren.classcallparent.model.ParentChildCreateRequest;
import com.elraren.classcallparent.model.ParentChildProfileDto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class ChildEditActivityTest {

    /**
     * Server id of the child made in setup; it is sent as the profile id extra so that save
     * updates this child.
     */
    private int childId;
    private ChildEditActivity screen;

    @Before
    public void aParentWithAChild() {
        ScreensTestSupport.signUp("김부모");
        ParentChildCreateRequest child = new ParentChildCreateRequest();
        child.name = "김하늘";
        child.birthdate = "2019-03-05";
        child.gender = "F";
        // The id comes from the create response and is the only link between the extras and the
        // stored child.
        childId = call(api().createChildProfile(child)).childProfile.id;
    }

    @Test
    public void editShowsTheChildAndSavesChangedFieldsWithTheBirthdateFromTheDialog() {
        open("F");
        assertEquals("김하늘", text(R.id.edtChildName));
        assertEquals("2019-03-05", text(R.id.txtBirthdate));
        assertTrue(((RadioButton) screen.findViewById(R.id.radioFemale)).isChecked());
        assertEquals("승인 후 자동 동기화", text(R.id.txtSchoolValue));
        // For F the avatar has the girl background and the generic person icon, because no photo
        // is set.
        assertEquals(R.drawable.bg_child_avatar_girl, shadowOf(avatar().getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_child_avatar_person, shadowOf(avatar().getDrawable()).getCreatedFromResId());

        ((EditText) screen.findViewById(R.id.edtChildName)).setText("김하늘별");
        // Month 13 is refused with the format toast, and the shown birthdate keeps its old value.
        enterBirthdate("20191399");
        assertEquals("생년월일은 YYYY-MM-DD 형식으로 입력해주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals("2019-03-05", text(R.id.txtBirthdate));
        enterBirthdate("20190306");
        assertEquals("2019-03-06", text(R.id.txtBirthdate));
        screen.findViewById(R.id.radioMale).performClick();
        // Tapping male swaps the avatar background at once, before any save.
        assertEquals(R.drawable.bg_child_avatar_boy, shadowOf(avatar().getBackground()).getCreatedFromResId());

        screen.findViewById(R.id.btnSave).performClick();
        AppTestSupport.runUntil(screen::isFinishing);
        assertEquals("자녀 정보가 수정되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ParentChildProfileDto saved = call(api().authMe()).childProfiles.get(0);
        // Name, birthdate and gender all change in one save.
        assertEquals("김하늘별 2019-03-06 M", saved.name + " " + saved.birthdate + " " + saved.gender);
    }

    @Test
    public void aPickedPhotoIsShrunkShownAndUploaded() throws Exception {
        open("F");
        BufferedImage picked = new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB);
        // Red rises with x from 0 to 249 and green with y from 0 to 249, so the picture is a
        // gradient rather than one flat colour.
        for (int y = 0; y < 3000; y++) for (int x = 0; x < 4000; x++) picked.setRGB(x, y, x / 16 << 16 | y / 12 << 8);
        File file = File.createTempFile("picked", ".jpg");
        ImageIO.write(picked, "jpg", file);

        screen.findViewById(R.id.btnChangePhoto).performClick();
        // The photo button asks for any image with ACTION_GET_CONTENT, expecting a result, and the
        // test answers with the temp file's Uri.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The scale type turning CENTER_CROP marks that the picked photo is in the avatar; this
        // does not happen within the test's call, so the test polls for it.
        AppTestSupport.runUntil(() -> avatar().getScaleType() == ImageView.ScaleType.CENTER_CROP);
        // A new photo alone is enough to enable save.
        assertTrue(screen.findViewById(R.id.btnSave).isEnabled());

        screen.findViewById(R.id.btnSave).performClick();
        AppTestSupport.runUntil(screen::isFinishing);
        assertEquals("자녀 정보가 수정되었습니다.", ShadowToast.getTextOfLatestToast());
        String url = call(api().authMe()).childProfiles.get(0).profileImageUrl;
        // The profileImageUrl stored on the server is fetched with a plain OkHttp request to get
        // the uploaded bytes.
        byte[] uploaded = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(uploaded));
        // The 4000x3000 photo is stored at 1000x750, a quarter of each side with the 4:3 ratio
        // kept, and in at most 450 * 1024 = 460800 bytes.
        assertEquals("1000x750", stored.getWidth() + "x" + stored.getHeight());
        assertTrue(uploaded.length <= 450 * 1024);
    }

    @Test
    public void saveWithNothingChangedSaysSoAndOnlyATrimmedNameBirthdateOrGenderOtherThanTheOriginalIsAChange() {
        open("F");
        screen.findViewById(R.id.btnSave).performClick();
        // With no edits, save only shows a toast.
        assertEquals("변경된 내용이 없습니다.", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.edtChildName)).setText(" 김하늘 ");
        // Surrounding spaces are trimmed before the compare, the same birthdate is entered again,
        // and male then female returns to the original gender, so together these still count as no
        // change.
        enterBirthdate("2019-03-05");
        screen.findViewById(R.id.radioMale).performClick();
        screen.findViewById(R.id.radioFemale).performClick();
        // The reset makes the assertion see a toast from this tap, not the identical earlier one.
        ShadowToast.reset();
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals("변경된 내용이 없습니다.", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.edtChildName)).setText("");
        screen.findViewById(R.id.btnSave).performClick();
        // An empty name is refused with the name toast.
        assertEquals("자녀 이름을 입력해주세요.", ShadowToast.getTextOfLatestToast());

        // With an empty original gender, the screen's own selection differs from it, so a bare
        // save counts as a change and the server stores M.
        open("");
        screen.findViewById(R.id.btnSave).performClick();
        AppTestSupport.runUntil(screen::isFinishing);
        assertEquals("자녀 정보가 수정되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("M", call(api().authMe()).childProfiles.get(0).gender);
    }

    private void open(String gender) {
        // Every extra describes the child as it was created; only gender varies between tests.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildEditActivity.class)
                .putExtra(ChildEditActivity.EXTRA_CHILD_PROFILE_ID, childId)
                .putExtra(ChildEditActivity.EXTRA_CHILD_NAME, "김하늘")
                .putExtra(ChildEditActivity.EXTRA_CHILD_BIRTHDATE, "2019-03-05")
                .putExtra(ChildEditActivity.EXTRA_CHILD_GENDER, gender);
        screen = Robolectric.buildActivity(ChildEditActivity.class, intent).setup().get();
    }

    private void enterBirthdate(String typed) {
        screen.findViewById(R.id.txtBirthdate).performClick();
        // The dialog's EditText is the first child of the AlertDialog custom panel.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the positive button posted, so the new birthdate or the
        // toast is in place when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ImageView avatar() {
        return screen.findViewById(R.id.imgChildAvatar);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
