/*
 * Drives the add-child screen under Robolectric against the test server. Each test signs up a new
 * parent, opens the screen, fills the name, birthdate and gender fields with fill, and taps save
 * with save. Results are checked on the screen (toasts, progress bar, field text, finishing state)
 * and also on the server, by reading the account's child profiles through the test API.
 */
package com.elraren.classcallparent.ui.child;

import static com.elraren.classcallparent.ScreensTestSupport.api;
import static com.elraren.classcallparent.ScreensTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.ScreensTestSupport;
import com.elraren.classcallparent.model.ParentChildProfileDto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class AddChildActivityTest {

    private AddChildActivity screen;

    @Before
    public void signUpAndOpen() {
        ScreensTestSupport.signUp("김부모");
        // setup() takes the activity through create, start and resume, so its views exist before
        // fill touches them.
        screen = Robolectric.buildActivity(AddChildActivity.class).setup().get();
    }

    @Test
    public void aNewChildIsSavedToTheAccountAndTheSameChildAgainIsRefused() {
        fill("김하늘", "20190305", R.id.radioFemale);
        save();
        // The progress bar shows right after the tap, before the server answers; runUntil then
        // polls until the screen finishes.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBar).getVisibility());
        AppTestSupport.runUntil(screen::isFinishing);
        assertEquals("자녀가 등록되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ParentChildProfileDto child = call(api().authMe()).childProfiles.get(0);
        assertEquals("김하늘 2019-03-05 F", child.name + " " + child.birthdate + " " + child.gender);

        screen = Robolectric.buildActivity(AddChildActivity.class).setup().get();
        // The dashed form of the same date counts as the same child, so the server refuses it as a
        // duplicate.
        fill("김하늘", "2019-03-05", R.id.radioFemale);
        save();
        // The save button coming back enabled marks the end of the refused request; the screen
        // stays open and the account still has one child.
        AppTestSupport.runUntil(() -> screen.findViewById(R.id.btnSaveChild).isEnabled());
        assertEquals("이미 등록된 자녀 프로필입니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(1, call(api().authMe()).childProfiles.size());
    }

    @Test
    public void checksNameThenARealPastBirthdateThenGenderAndWritesTheBirthdateBackNormalised() {
        // Gender 0 leaves every radio button unchecked; with a blank name, the name check answers
        // first even though the date is valid.
        fill(" ", "20190305", 0);
        save();
        assertEquals("자녀 이름을 입력해주세요.", ShadowToast.getTextOfLatestToast());

        String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        // 20150229 is not a real date because 2015 is no leap year, 201503 has no day, and
        // tomorrow lies in the future; each one gets the same format toast.
        for (String typed : new String[]{"20150229", "201503", tomorrow}) {
            fill("김하늘", typed, 0);
            String shown = text(R.id.edtChildBirthdate);
            save();
            assertEquals(typed, "생년월일은 YYYY-MM-DD 형식으로 입력해주세요.", ShadowToast.getTextOfLatestToast());
            // The field is read right after typing, so a rejected date leaves the field exactly as
            // the input formatting left it.
            assertEquals(shown, text(R.id.edtChildBirthdate));
        }

        fill("김하늘", "2015031", 0);
        // The field inserts dashes while typing, so the seven digits show as 2015-03-1.
        assertEquals("2015-03-1", text(R.id.edtChildBirthdate));
        save();
        assertEquals("성별을 선택해주세요.", ShadowToast.getTextOfLatestToast());
        // The valid date is written back zero-padded before the gender check fails; no request
        // starts, so the progress bar stays gone and no child is stored.
        assertEquals("2015-03-01", text(R.id.edtChildBirthdate));
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        assertTrue(call(api().authMe()).childProfiles.isEmpty());
    }

    private void fill(String name, String birthdate, int gender) {
        ((EditText) screen.findViewById(R.id.edtChildName)).setText(name);
        ((EditText) screen.findViewById(R.id.edtChildBirthdate)).setText(birthdate);
        // Resource ids are never 0, so 0 means choose no gender.
        if (gender != 0) ((RadioButton) screen.findViewById(gender)).setChecked(true);
    }

    private void save() {
        screen.findViewById(R.id.btnSaveChild).performClick();
    }

    private String text(int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }
}
