/*
 * Robolectric tests of the CCTalk chat screen, run against the shared stub server, which is reset
 * before each test. Statically imported helpers open the room list and a room by title. They read
 * rows as strings, with "me:" and "other:" for messages and "— " for dividers, and they read or
 * change server-side room state. Each test acts through the UI, then checks both the rendered rows
 * and what the server stored. Polling is driven by idling the main looper for three seconds. Loads
 * and sends finish asynchronously, so the checks wait with runUntil.
 */
package com.elraren.classcallparent.ui.cctalk;

import static com.elraren.classcallparent.ui.cctalk.CCTalkScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.model.CCTalkMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CCTalkChatActivityTest {

    @Before
    public void freshServer() {
        // Each test starts from seeded rooms, so sends, leaves and reinvites from other tests do
        // not carry over.
        resetServer();
    }

    @Test
    public void showsMessagesOldestFirstWithDatesAndTheReadMarker() {
        CCTalkChatActivity chat = openChat(openRooms(), MATH);
        assertEquals(MATH, text(chat, R.id.tvChatTitle));
        // Messages are grouped under date dividers from day(offset). A read-marker divider
        // separates the messages already read from the newer ones.
        assertEquals(List.of("— " + day(-3),
                "other: 안녕하세요, 해오름 수학학원 원장 박정우입니다.",
                "me: 안녕하세요 원장님. 민준이 숙제 관련해서 여쭤볼게요.",
                "other: 네, 편하게 말씀해 주세요.",
                "— 여기까지 읽음",
                "— " + day(0),
                "other: 오늘 민준이가 단원평가에서 95점을 받았어요!",
                "other: 특강 신청도 받고 있으니 참고해 주세요."), chatRows(chat));
        // Opening the room clears its unread count on the server.
        AppTestSupport.runUntil(() -> serverRoom(301).unread_count == 0);
    }

    @Test
    public void sendsTrimmedTextAndIgnoresBlank() {
        CCTalkChatActivity chat = openChat(openRooms(), MATH);
        type(chat, R.id.etMessage, "   ");
        click(chat, R.id.btnSend);
        // Blank input sends nothing, and the send button stays usable.
        assertTrue(chat.findViewById(R.id.btnSend).isEnabled());

        type(chat, R.id.etMessage, "  내일 상담 가능할까요?  ");
        click(chat, R.id.btnSend);
        AppTestSupport.runUntil(() -> last(chatRows(chat)).equals("me: 내일 상담 가능할까요?"));
        assertEquals("", text(chat, R.id.etMessage));
        assertEquals("내일 상담 가능할까요?", lastMessage(301).body);
        // The room is seeded with five messages, so one send makes six.
        assertEquals(6, serverMessages(301).messages.size());
    }

    @Test
    public void attachesAShrunkImageAndOpensItInThePreview() {
        CCTalkChatActivity chat = openChat(openRooms(), MATH);
        click(chat, R.id.btnPickImage);
        // A 4000 by 3000 JPEG is picked. The uploaded copy is 1920 pixels wide.
        answerPicker(chat, cacheFile("photo.jpg", jpeg(4000, 3000, 1_000_000)));
        AppTestSupport.runUntil(() -> last(chatRows(chat)).equals("me: [image]"));
        CCTalkMessage sent = lastMessage(301);
        // The file URL points at /files/ on the same host as the API base URL.
        assertTrue(sent.file_url, sent.file_url.startsWith(AppTestSupport.server().baseUrl().replace("/app/api/", "/files/")));
        assertEquals(1920, imageSize(download(sent.file_url))[0]);

        lastRow(chat).performClick();
        // Tapping an image row opens the preview with the URL passed as the image_url extra.
        CCTalkImagePreviewActivity preview = (CCTalkImagePreviewActivity) AppTestSupport.follow(chat);
        assertEquals(sent.file_url, preview.getIntent().getStringExtra("image_url"));
        click(preview, R.id.btnClosePreview);
        assertTrue(preview.isFinishing());
    }

    @Test
    public void attachesAFileAndOpensItThroughTheFileProvider() throws Exception {
        CCTalkChatActivity chat = openChat(openRooms(), MATH);
        // The same bytes are compared after download and again through the content URI.
        byte[] pdf = "%PDF-1.4 상담 자료".getBytes(StandardCharsets.UTF_8);
        click(chat, R.id.btnPickFile);
        answerPicker(chat, cacheFile("상담자료.pdf", pdf));
        AppTestSupport.runUntil(() -> last(chatRows(chat)).equals("me: [file] 상담자료.pdf"));
        assertArrayEquals(pdf, download(lastMessage(301).file_url));

        lastRow(chat).performClick();
        AppTestSupport.runUntil(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file opens through the app's fileprovider authority with a read grant, so the viewer
        // app can read the file.
        assertEquals(chat.getPackageName() + ".fileprovider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = chat.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(pdf, in.readAllBytes());
        }
    }

    @Test
    public void jumpsToADatePickedInTheCalendar() {
        AppTestSupport.signInSeedParent();
        // Twelve extra messages make the list taller than a 900-pixel screen, so the first row is
        // not shown at first.
        for (int i = 0; i < 12; i++) serverSend(301, "오늘 메시지 " + i);
        CCTalkChatActivity chat = openChat(openRooms(), MATH);
        RecyclerView rv = chat.findViewById(R.id.recyclerMessages);
        assertNotEquals(0, firstShown(rv));

        // Row 0 is off screen, so a holder for that date divider is created and bound by hand, and
        // clicking it opens the calendar fragment.
        RecyclerView.ViewHolder divider = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(0));
        rv.getAdapter().bindViewHolder(divider, 0);
        divider.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment calendar = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("cctalk_calendar");
        LocalDate target = LocalDate.now().minusDays(3);
        // The target is three days ago, where the older seeded messages sit; when that day falls
        // in the previous month, the calendar steps back once.
        if (target.getMonthValue() != LocalDate.now().getMonthValue()) {
            calendar.getDialog().findViewById(R.id.btnCalendarPrev).performClick();
        }
        GridLayout grid = calendar.getDialog().findViewById(R.id.gridCalendarDays);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // Only cells from the eighth on are compared with the day number.
            if (i >= 7 && ((TextView) cell).getText().toString().equals(String.valueOf(target.getDayOfMonth()))) cell.performClick();
        }
        // Picking the date scrolls the list until its divider at row 0 is the first shown.
        AppTestSupport.runUntil(() -> firstShown(rv) == 0);
    }

    @Test
    public void pollsLeaveTheOlderMessagesBeingRead() {
        AppTestSupport.signInSeedParent();
        for (int i = 0; i < 12; i++) serverSend(301, "오늘 메시지 " + i);
        CCTalkChatActivity chat = openChat(openRooms(), MATH);
        RecyclerView rv = chat.findViewById(R.id.recyclerMessages);
        // The test scrolls to the top after loading settles. A poll three seconds later adds one
        // row but must leave the list at the top.
        settle();
        rv.scrollToPosition(0);
        assertEquals(0, firstShown(rv));

        int rows = count(chat, R.id.recyclerMessages);
        serverSend(301, "스크롤 중 도착한 메시지");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTestSupport.runUntil(() -> count(chat, R.id.recyclerMessages) == rows + 1);
        assertEquals(0, firstShown(rv));
        assertEquals("me: 스크롤 중 도착한 메시지", last(chatRows(chat)));
    }

    @Test
    public void searchKeepsMatchingMessagesThroughPollsUntilClosed() {
        CCTalkChatActivity chat = openChat(openRooms(), MATH);
        click(chat, R.id.btnSearchChat);
        type(chat, R.id.etChatSearch, "95점");
        // Search filters the rows to matches, and a match arriving with a later poll is added to
        // the filtered list.
        assertEquals(List.of("other: 오늘 민준이가 단원평가에서 95점을 받았어요!"), chatRows(chat));

        serverSend(301, "95점 축하해 주셔서 감사해요");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTestSupport.runUntil(() -> chatRows(chat).equals(List.of(
                "other: 오늘 민준이가 단원평가에서 95점을 받았어요!", "me: 95점 축하해 주셔서 감사해요")));

        click(chat, R.id.btnSearchChat);
        assertEquals(View.GONE, chat.findViewById(R.id.etChatSearch).getVisibility());
        // Closing search restores the eight seeded rows plus the new message, 9 in all.
        assertEquals(9, chatRows(chat).size());
    }

    @Test
    public void callDialsTheAcademyOrSaysThereIsNoNumber() {
        CCTalkChatActivity chat = openChat(openRooms(), MATH);
        click(chat, R.id.btnCall);
        // dialogText joins the title and the message with "|".
        assertEquals("전화 연결|휴대전화로 바로 연결할까요?", dialogText());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        Intent dial = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial number comes from the room's data; an empty fallback_phone extra gives a toast
        // instead.
        assertEquals("tel:0212345678", dial.getDataString());

        // A push opens the chat with whatever number it carries, here none.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), CCTalkChatActivity.class)
                .putExtra("room_id", 301L).putExtra("room_title", MATH).putExtra("fallback_phone", "");
        CCTalkChatActivity noNumber = Robolectric.buildActivity(CCTalkChatActivity.class, push).setup().get();
        click(noNumber, R.id.btnCall);
        assertEquals("연결할 전화번호가 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavesTheRoomAfterConfirming() {
        CCTalkChatActivity chat = openChat(openRooms(), MATH);
        click(chat, R.id.btnLeaveChat);
        assertTrue(dialogShown("채팅방 나가기"));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.runUntil(chat::isFinishing);
        assertEquals("채팅방에서 나갔습니다.", ShadowToast.getTextOfLatestToast());
        // After leaving, the server no longer has room 301.
        assertEquals(null, serverRoom(301));
    }

    @Test
    public void invitesTheAcademyBackAfterItLeft() {
        // The seeded English room has its peer gone, so the invite banner shows on opening.
        CCTalkChatActivity chat = openChat(openRooms(), ENGLISH);
        View banner = chat.findViewById(R.id.layoutInviteBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("원장님이 방을 나간 상태입니다.\n다시 초대 후 대화를 이어갈 수 있어요.", text(banner, R.id.tvInviteBanner));

        click(chat, R.id.btnInvitePeer);
        AppTestSupport.runUntil(() -> "상대방을 다시 초대했습니다.".equals(ShadowToast.getTextOfLatestToast()));
        AppTestSupport.runUntil(() -> banner.getVisibility() == View.GONE);
        AppTestSupport.runUntil(() -> last(chatRows(chat)).equals("— 원장님을 다시 초대했습니다."));
        assertEquals("active", serverMessages(302).room.peer_member_status);
    }

    @Test
    public void sendingAnswersReinviteRequiredAndClosedRoom() {
        CCTalkChatActivity chat = openChat(openRooms(), ENGLISH);
        type(chat, R.id.etMessage, "교재 문의드려요");
        click(chat, R.id.btnSend);
        AppTestSupport.runUntil(() -> dialogShown("상대방 재초대"));
        // Sending in that room brings up the reinvite dialog and replaces the banner text. After
        // the reinvite, the draft stays in the input box.
        assertEquals("상대방이 이 상담방을 나간 상태입니다. 다시 초대 후 메시지를 보낼 수 있어요.",
                text(chat, R.id.tvInviteBanner));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.runUntil(() -> "상대방을 다시 초대했습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("교재 문의드려요", text(chat, R.id.etMessage));

        // The second parent's English room is closed, so sending shows a closed-room dialog whose
        // button finishes the screen.
        signInSecondParent();
        CCTalkChatActivity closed = openChat(openRoomsSignedIn(), ENGLISH);
        type(closed, R.id.etMessage, "안녕하세요");
        click(closed, R.id.btnSend);
        AppTestSupport.runUntil(() -> dialogShown("종료된 채팅방"));
        assertEquals("종료된 채팅방|이 채팅방은 종료되었습니다.", dialogText());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(closed.isFinishing());
    }

    /**
     * Builds the divider text for the day offset days from today, for example -3 for three days
     * ago.
     */
    static String day(int offset) {
        LocalDate d = LocalDate.now().plusDays(offset);
        return d.getYear() + "년 " + d.getMonthValue() + "월 " + d.getDayOfMonth() + "일";
    }

    private static String last(List<String> rows) {
        // Returns "" for an empty list, so runUntil predicates can be checked before any row is
        // loaded.
        return rows.isEmpty() ? "" : rows.get(rows.size() - 1);
    }

    private static View lastRow(CCTalkChatActivity chat) {
        RecyclerView rv = recycler(chat, R.id.recyclerMessages);
        return row(rv, rv.getAdapter().getItemCount() - 1);
    }

    /** The first row shown when the list is a phone screen's height. */
    private static int firstShown(RecyclerView rv) {
        // Lays the list out at 900 pixels high so the first visible position reflects a
        // phone-sized view.
        return ((LinearLayoutManager) layout(rv, 900).getLayoutManager()).findFirstVisibleItemPosition();
    }
}
