/*
 * Robolectric tests of the attendance screen, reached the way a user reaches it. Each test signs
 * in as the seeded parent, opens home, waits for the academy name to load, taps the bottom
 * attendance button and follows the started activity. The tests then work on the day list, whose
 * adapter items are strings that begin with the day's ISO date. showMonth waits for the list to
 * reload to one item per day of a month, then checks the header and the first item. Month
 * navigation is therefore checked after the reload rather than right after a click.
 */
package com.elraren.classcallparent.ui.attendance;

import static com.elraren.classcallparent.AppTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.YearMonth;

@RunWith(RobolectricTestRunner.class)
public class AttendanceActivityTest {

    private AttendanceActivity attendance;
    /**
     * Day list of the opened screen; its adapter is replaced or refilled on each month change, so
     * it is read through getAdapter() each time.
     */
    private ListView days;

    /** From home, as the user goes: the seeded first child (weekdays 16:00-18:00 at 해오름 수학학원). */
    @Before
    public void openFromHome() {
        AppTestSupport.signInSeedParent();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home loads asynchronously, so the bottom button is tapped only once the academy name
        // shows that its data has arrived.
        runUntil(() -> !text(home, R.id.txtAcademyName).isEmpty());
        home.findViewById(R.id.btnBottomAttendance).performClick();
        // follow builds the activity that home started, so the test drives the same screen a real
        // tap would open.
        attendance = AppTestSupport.follow(home);
        days = attendance.findViewById(R.id.listDays);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String day(int position) {
        // Items are plain strings, one per day in calendar order, so position p is day p + 1 of
        // the shown month.
        return (String) days.getAdapter().getItem(position);
    }

    private void showMonth(YearMonth month) {
        // The list fills asynchronously after opening or a month click, so this polls until the
        // count equals the month's length, for example 31 for March or 30 for April.
        runUntil(() -> days.getAdapter().getCount() == month.lengthOfMonth());
        assertEquals(month.getYear() + "년 " + month.getMonthValue() + "월", text(attendance, R.id.txtMonth));
        // atDay(1).toString() yields yyyy-MM-dd, so the first item must belong to day 1 of the
        // expected month.
        assertTrue(day(0).startsWith(month.atDay(1).toString()));
    }

    @Test
    public void opensOnThisMonthOfTheChild() {
        assertEquals("김민준 출결", text(attendance, R.id.txtStudentName));
        showMonth(YearMonth.now());
    }

    @Test
    public void previousAndNextMonth() {
        YearMonth now = YearMonth.now();
        showMonth(now);
        attendance.findViewById(R.id.btnPrevMonth).performClick();
        // One Prev then two Next moves the month by -1, +1, +1, ending one month after now;
        // YearMonth arithmetic also covers a year boundary, such as January minus one month.
        showMonth(now.minusMonths(1));
        attendance.findViewById(R.id.btnNextMonth).performClick();
        attendance.findViewById(R.id.btnNextMonth).performClick();
        showMonth(now.plusMonths(1));
    }

    @Test
    public void aTappedDayShowsItsSessions() {
        // last month is over and began after the child joined, so it has attended days
        attendance.findViewById(R.id.btnPrevMonth).performClick();
        showMonth(YearMonth.now().minusMonths(1));
        // Scans forward to the first item marked as attended; the month is already past, so the
        // scan stops within the list.
        int attended = 0;
        while (!day(attended).contains("출석")) attended++;
        // The seeded schedule is 16:00 to 18:00, but the recorded session runs 15:55 to 18:03, and
        // the row shows those actual times.
        assertTrue(day(attended).endsWith("출석  15:55 ~ 18:03"));

        // A null view is allowed here; the position is passed as both position and id.
        days.performItemClick(null, attended, attended);
        ViewGroup sessions = attendance.findViewById(R.id.layoutAttendanceSessions);
        // Session rows are added after the click completes, so the test waits for exactly one row.
        runUntil(() -> sessions.getChildCount() == 1);

        assertEquals(YearMonth.now().minusMonths(1).atDay(attended + 1).toString(), text(attendance, R.id.txtSelectedDate));
        assertEquals("출석 15:55 ~ 18:03", text(attendance, R.id.txtDayStatus));
        assertEquals("등원 15:55", ((TextView) sessions.getChildAt(0).findViewById(R.id.txtLoginTime)).getText().toString());
        assertEquals("하원 18:03", ((TextView) sessions.getChildAt(0).findViewById(R.id.txtLogoutTime)).getText().toString());
        // 15:55 to 18:03 is 2 h 8 min, which is 128 minutes.
        assertEquals("128분", ((TextView) sessions.getChildAt(0).findViewById(R.id.txtMinutes)).getText().toString());
    }
}
