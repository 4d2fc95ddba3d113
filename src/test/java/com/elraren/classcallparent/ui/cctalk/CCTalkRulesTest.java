/*
 * Checks single CCTalk rules: send error handling, the room filter, day dividers with the read
 * marker, image downsizing before upload, and the date calendar. Some tests run the full screens
 * against the reset server, others drive the adapter or the dialog fragment alone. Image tests
 * build pictures with ImageIO, hand them to the chat's picker as content Uris, then download the
 * uploaded bytes from the server to check what was sent. The calendar test hosts the fragment in
 * an activity and finds grid cells by their labels.
 */
package com.elraren.classcallparent.ui.cctalk;

import static com.elraren.classcallparent.ui.cctalk.CCTalkChatActivityTest.day;
import static com.elraren.classcallparent.ui.cctalk.CCTalkScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.model.CCTalkMessage;
import com.elraren.classcallparent.model.CCTalkRoom;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CCTalkRulesTest {

    @Before
    public void freshServer() {
        resetServer();
    }

    /** Send errors are told apart by the code in the error body; any other error is shown by its HTTP status. */
    @Test
    public void sendErrorsAreReadFromTheErrorBody() {
        CCTalkChatActivity chat = openChat(openRooms(), MATH);
        // Leaving room 301 after the chat is open makes the next send fail with the re-entry wait.
        serverAction(301, "leave", null);
        type(chat, R.id.etMessage, "아직 있나요?");
        click(chat, R.id.btnSend);
        AppTestSupport.runUntil(() -> dialogShown("재입장 대기"));

        // A chat opened straight from an intent for room 999, absent from the seed, fails with
        // 404, and the toast falls back to the HTTP status.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), CCTalkChatActivity.class).putExtra("room_id", 999L);
        CCTalkChatActivity missing = Robolectric.buildActivity(CCTalkChatActivity.class, push).setup().get();
        type(missing, R.id.etMessage, "안녕하세요");
        click(missing, R.id.btnSend);
        AppTestSupport.runUntil(() -> "전송 실패 code=404".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void roomSearchMatchesTitleSubtitleAndLastMessageIgnoringCase() {
        // The adapter is used without a RecyclerView, so its constructor gets null.
        CCTalkRoomListAdapter adapter = new CCTalkRoomListAdapter(null);
        adapter.submitList(List.of(room(MATH, "박정우 원장님", "Math 숙제 안내"), room(ENGLISH, null, null)));
        // MATH is found by title, by subtitle, and by "Math" in its last message with case
        // ignored; a word in both titles keeps both, a blank query keeps all, and no match gives
        // an empty list.
        assertEquals(List.of(MATH), filtered(adapter, "수학"));
        assertEquals(List.of(MATH), filtered(adapter, "박정우"));
        assertEquals(List.of(MATH), filtered(adapter, "MATH"));
        assertEquals(List.of(MATH, ENGLISH), filtered(adapter, "학원"));
        assertEquals(List.of(MATH, ENGLISH), filtered(adapter, "   "));
        assertEquals(List.of(), filtered(adapter, "피아노"));
    }

    /** A divider opens each day; the marker follows the message the academy read last, whoever sent it. */
    @Test
    public void datesDivideTheDaysAndTheMarkerFollowsThePeersLastRead() {
        CCTalkChatActivity chat = openChat(openRooms(), ENGLISH);
        // Each day divider precedes its rows, and the read marker sits right after the parent's
        // own message.
        assertEquals(List.of("— " + day(-6),
                "me: 선생님, 서연이 교재는 언제 받을 수 있을까요?",
                "— 여기까지 읽음",
                "— " + day(-5),
                "— 원장님이 상담방을 나갔습니다."), chatRows(chat));
    }

    /** Small images and GIFs go as they are; others become JPEGs whose longest side depends on the file size. */
    @Test
    public void imagesAreShrunkByTheirFileSize() {
        CCTalkChatActivity chat = openChat(openRooms(), MATH);
        // A 300x200 PNG is small enough to be uploaded byte for byte.
        byte[] small = encode(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png");
        assertArrayEquals(small, download(attach(chat, "small.png", small).file_url));
        // The GIF is past the size limit yet still arrives unchanged, name included.
        byte[] gif = paddedGif();
        CCTalkMessage sentGif = attach(chat, "moving.gif", gif);
        assertEquals("moving.gif", sentGif.file_name);
        assertArrayEquals(gif, download(sentGif.file_url));

        // Each row is {file size, width, height}: a 4000x3000 photo padded to 1,000,000 bytes
        // arrives as 1920x1440, to 3,300,000 as 1800x1350, to 8,500,000 as 1600x1200, keeping 4:3.
        int[][] sizes = {{1_000_000, 1920, 1440}, {3_300_000, 1800, 1350}, {8_500_000, 1600, 1200}};
        for (int[] s : sizes) {
            CCTalkMessage sent = attach(chat, "photo.jpg", jpeg(4000, 3000, s[0]));
            // Re-encoded files are renamed with the cctalk_ prefix, digits, the original stem, and
            // q86 before .jpg.
            assertTrue(sent.file_name, sent.file_name.matches("cctalk_\\d+_photo_q86\\.jpg"));
            assertEquals("image/jpeg", sent.mime_type);
            assertArrayEquals(new int[]{s[1], s[2]}, imageSize(download(sent.file_url)));
        }
    }

    @Test
    public void calendarEnablesOnlyTheDaysWithMessages() {
        // The image preview activity serves only as a host with a support fragment manager.
        CCTalkImagePreviewActivity host = Robolectric.buildActivity(CCTalkImagePreviewActivity.class).setup().get();
        // Three message dates over two months, with 17 March selected, so the calendar opens on
        // March.
        CCTalkCalendarDialogFragment calendar = CCTalkCalendarDialogFragment.newInstance(
                new ArrayList<>(List.of("2026-03-05", "2026-03-17", "2026-02-27")), "2026-03-17");
        List<String> picked = new ArrayList<>();
        calendar.setOnDateSelectedListener(picked::add);
        calendar.show(host.getSupportFragmentManager(), "cal");
        shadowOf(Looper.getMainLooper()).idle();

        View root = calendar.getDialog().getWindow().getDecorView();
        assertEquals("2026년 3월", text(root, R.id.tvCalendarMonthTitle));
        GridLayout grid = root.findViewById(R.id.gridCalendarDays);
        assertEquals(7, grid.getColumnCount());
        // Seven weekday headers plus five full weeks: the 31 days of March and 4 blank cells.
        assertEquals(7 + 31 + 4, grid.getChildCount());
        // Every cell must have positive width and end inside the grid, so no column is squeezed to
        // nothing or pushed past the edge.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View c = grid.getChildAt(i);
            assertTrue(i + ": " + c.getLeft() + ".." + c.getRight(), c.getLeft() < c.getRight() && c.getRight() <= grid.getWidth());
        }
        // A day with messages gets the enabled background and the selected date its own, while a
        // day without messages gets no background and no click listener.
        assertEquals(R.drawable.bg_cctalk_calendar_day_enabled, background(cell(grid, "5")));
        assertEquals(R.drawable.bg_cctalk_calendar_day_selected, background(cell(grid, "17")));
        assertTrue(cell(grid, "5").hasOnClickListeners());
        assertEquals(false, cell(grid, "6").hasOnClickListeners());
        assertNull(cell(grid, "6").getBackground());

        // After moving back to February, tapping the 27th reports the date to the listener as
        // yyyy-MM-dd.
        root.findViewById(R.id.btnCalendarPrev).performClick();
        assertEquals("2026년 2월", text(root, R.id.tvCalendarMonthTitle));
        cell(grid, "27").performClick();
        assertEquals(List.of("2026-02-27"), picked);
    }

    private static CCTalkMessage attach(CCTalkChatActivity chat, String name, byte[] data) {
        // Room 301's latest message id before the pick lets the wait end once the upload adds a
        // new one, so the chat passed in must be the MATH room.
        long before = lastMessage(301).id;
        click(chat, R.id.btnPickImage);
        answerPicker(chat, cacheFile(name, data));
        AppTestSupport.runUntil(() -> lastMessage(301).id != before);
        return lastMessage(301);
    }

    /** A GIF past the size below which images go unchanged. */
    private static byte[] paddedGif() {
        byte[] gif = encode(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "gif");
        // Zeros appended after the encoded GIF raise the file size to 500,000 bytes and leave the
        // bytes before the padding unchanged.
        return java.util.Arrays.copyOf(gif, 500_000);
    }

    private static CCTalkRoom room(String title, String subtitle, String lastMessage) {
        CCTalkRoom r = new CCTalkRoom();
        r.title = title;
        r.subtitle = subtitle;
        r.last_message = lastMessage;
        return r;
    }

    private static List<String> filtered(CCTalkRoomListAdapter adapter, String query) {
        // filter changes what getVisibleItems returns, and titles are read in the order the
        // adapter keeps them.
        adapter.filter(query);
        List<String> titles = new ArrayList<>();
        for (CCTalkRoom r : adapter.getVisibleItems()) titles.add(r.title);
        return titles;
    }

    private static TextView cell(GridLayout grid, String label) {
        // Starting at 7 skips the weekday headers, so a label is matched only against day cells.
        for (int i = 7; i < grid.getChildCount(); i++) {
            TextView cell = (TextView) grid.getChildAt(i);
            if (cell.getText().toString().equals(label)) return cell;
        }
        throw new AssertionError("no day " + label);
    }

    private static int background(View v) {
        // Robolectric's shadow records the resource id the background drawable was created from,
        // which the asserts compare.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }
}
