/*
 * Drives the rooms list and the manage screen under Robolectric against a server reset before each
 * test, checking what the screens show and what they start. Each test signs a parent in, often
 * changes server state through the app's own API, then taps views and reads rows, dialogs, toasts
 * and started intents. Polling is reached by moving the main looper's clock ahead with idleFor,
 * while settle only lets calls already under way answer. Checks that depend on API answers are
 * written as runUntil conditions instead of being asserted once.
 */
package com.elraren.classcallparent.ui.cctalk;

import static com.elraren.classcallparent.ui.cctalk.CCTalkScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CCTalkRoomListActivityTest {

    /**
     * Each test starts from the seed, so leaves, invites and sent messages from one test never
     * carry into the next.
     */
    @Before
    public void freshServer() {
        resetServer();
    }

    @Test
    public void listsTheRoomsAndOpensOne() {
        CCTalkRoomListActivity list = openRooms();
        // Under the default order the seeded parent sees MATH first.
        assertEquals(List.of(MATH, ENGLISH), roomTitles(list));
        View first = row(recycler(list, R.id.recyclerRooms), 0);
        assertEquals("특강 신청도 받고 있으니 참고해 주세요.", text(first, R.id.tvRoomLastMessage));
        assertEquals("2", text(first, R.id.tvRoomUnread));

        first.performClick();
        // Tapping a row starts the chat with the room id and a fallback phone as extras; 301 is
        // the MATH room in the seed.
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(CCTalkChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(301L, open.getLongExtra("room_id", 0));
        assertEquals("0212345678", open.getStringExtra("fallback_phone"));
    }

    @Test
    public void sortsByUnreadWhenChosenAndHandsTheSortToManage() {
        // Signing in first lets serverAction and serverSend run as the seeded parent before the
        // list opens.
        AppTestSupport.signInSeedParent();
        // Activity in room 302 puts ENGLISH first by default, so the unread sort then has a
        // visible effect by moving MATH back to the top.
        serverAction(302, "invite", "owner");
        serverSend(302, "교재 잘 받았습니다.");
        CCTalkRoomListActivity list = openRooms();
        assertEquals(List.of(ENGLISH, MATH), roomTitles(list));

        click(list, R.id.btnRoomSettings);
        // Popup item 1 opens the sort dialog, which has a title and no message, hence nothing
        // after the bar; dialog item 1 picks the unread order.
        pickPopupItem(list, 1);
        assertEquals("정렬|", dialogText());
        pickDialogItem(1);
        // The new order appears only later, so it is waited for instead of asserted at once.
        AppTestSupport.runUntil(() -> roomTitles(list).get(0).equals(MATH));

        click(list, R.id.btnRoomSettings);
        pickPopupItem(list, 0);
        // Popup item 0 opens the manage screen, and the sort chosen above travels with it as the
        // "sort" extra.
        Intent manage = shadowOf(list).getNextStartedActivity();
        assertEquals(CCTalkManageRoomsActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals("unread", manage.getStringExtra("sort"));
    }

    @Test
    public void searchKeepsMatchingRoomsThroughPollsUntilClosed() {
        CCTalkRoomListActivity list = openRooms();
        click(list, R.id.btnSearchRoom);
        assertEquals(View.VISIBLE, list.findViewById(R.id.etRoomSearch).getVisibility());
        type(list, R.id.etRoomSearch, "해오름");
        assertEquals(List.of(MATH), roomTitles(list));

        serverSend(301, "검색 중에 온 메시지");
        // The clock moves three seconds so the next poll runs; the condition checks both that the
        // new message shows and that the filter still holds after the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTestSupport.runUntil(() -> text(row(recycler(list, R.id.recyclerRooms), 0), R.id.tvRoomLastMessage)
                .equals("검색 중에 온 메시지") && roomTitles(list).size() == 1);

        // Tapping search again hides the field and brings back both rooms.
        click(list, R.id.btnSearchRoom);
        assertEquals(View.GONE, list.findViewById(R.id.etRoomSearch).getVisibility());
        assertEquals(2, roomTitles(list).size());
    }

    @Test
    public void pollingShowsWhatArrivedWithoutATap() {
        CCTalkRoomListActivity list = openRooms();
        // Settling before and after the send lets running calls answer without a poll, so the row
        // must still show the old last message.
        settle();
        serverSend(301, "폴링으로 보이는 메시지");
        settle();
        View first = row(recycler(list, R.id.recyclerRooms), 0);
        assertEquals("특강 신청도 받고 있으니 참고해 주세요.", text(first, R.id.tvRoomLastMessage));

        // Only moving the clock lets the poll bring in the message sent above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTestSupport.runUntil(() -> text(row(recycler(list, R.id.recyclerRooms), 0), R.id.tvRoomLastMessage)
                .equals("폴링으로 보이는 메시지"));
    }

    @Test
    public void addOffersTheAcademiesThenTheRoomThatExists() {
        CCTalkRoomListActivity list = openRooms();
        // With two academies the add button offers a chooser; each entry is the academy name
        // followed by one line per child.
        click(list, R.id.btnAddRoom);
        AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("별빛 영어학원\n김민준 / 초등 4학년 / 주말 회화반\n김서연 / 초등 1학년 / 파닉스 A반",
                dialog().getListView().getItemAtPosition(1));
        assertEquals(2, dialog().getListView().getCount());

        // Choosing the academy that already has room 302 asks to go there instead of creating a
        // room; confirming starts the chat for 302.
        pickDialogItem(1);
        assertEquals("이미 상담방이 있습니다|이미 별빛 영어학원 원장님과의 상담방이 있습니다.\n그 방으로 이동할까요?", dialogText());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(302L, shadowOf(list).getNextStartedActivity().getLongExtra("room_id", 0));
    }

    @Test
    public void addWithOneAcademyOpensANewRoom() {
        // With a single academy to offer no chooser appears: a room is created at once, its chat
        // started, and the server records it under tenant id 11.
        signInSecondParent();
        CCTalkRoomListActivity list = openRoomsSignedIn();
        assertEquals(List.of(ENGLISH), roomTitles(list));

        click(list, R.id.btnAddRoom);
        AppTestSupport.runUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("해오름 수학학원 원장님 상담방을 열었습니다.", ShadowToast.getTextOfLatestToast());
        long id = shadowOf(list).getNextStartedActivity().getLongExtra("room_id", 0);
        assertEquals(11, serverRoom(id).tenant_id);
    }

    @Test
    public void addAfterLeavingShowsTheReentryWait() {
        AppTestSupport.signInSeedParent();
        // After leaving room 301 only ENGLISH is listed, and asking to add the left academy (item
        // 0) is answered with the re-entry wait dialog.
        serverAction(301, "leave", null);
        CCTalkRoomListActivity list = openRooms();
        assertEquals(List.of(ENGLISH), roomTitles(list));

        click(list, R.id.btnAddRoom);
        AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        pickDialogItem(0);
        AppTestSupport.runUntil(() -> dialogShown("재입장 대기"));
    }

    @Test
    public void manageMarksTheSelectedRoomsRead() {
        // The read button stays disabled until a room is checked; tapping a row toggles its
        // checkbox.
        CCTalkManageRoomsActivity manage = openManage();
        Button readAll = manage.findViewById(R.id.btnReadAllSelected);
        assertFalse(readAll.isEnabled());
        RecyclerView rv = recycler(manage, R.id.recyclerManageRooms);
        row(rv, 0).performClick();
        assertTrue(((CheckBox) row(recycler(manage, R.id.recyclerManageRooms), 0).findViewById(R.id.checkRoom)).isChecked());
        assertTrue(readAll.isEnabled());

        View unread = row(rv, 0).findViewById(R.id.tvRoomUnread);
        assertEquals(View.VISIBLE, unread.getVisibility());

        readAll.performClick();
        AppTestSupport.runUntil(() -> "선택한 채팅방을 모두 읽음 처리했습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // The server is read directly: room 301 has no unread messages left after the bulk read.
        assertEquals(0, serverRoom(301).unread_count);
        // The reload follows the answers, so it shows the room read
        AppTestSupport.runUntil(() -> row(recycler(manage, R.id.recyclerManageRooms), 0).findViewById(R.id.tvRoomUnread)
                .getVisibility() == View.GONE);

        // A room left meanwhile on another screen can't be marked read: that is told, not hidden
        serverAction(302, "leave", null);
        row(recycler(manage, R.id.recyclerManageRooms), 0).performClick();
        row(recycler(manage, R.id.recyclerManageRooms), 1).performClick();
        readAll.performClick();
        AppTestSupport.runUntil(() -> "읽음 처리 중 일부 실패했습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // After the partial failure the reload drops the room left on the server, leaving one row.
        AppTestSupport.runUntil(() -> count(manage, R.id.recyclerManageRooms) == 1);
    }

    @Test
    public void manageLeavesTheSelectedRoomsAfterConfirming() {
        CCTalkManageRoomsActivity manage = openManage();
        // Row 1 of the manage list is room 302, which the asserts below check on the server.
        row(recycler(manage, R.id.recyclerManageRooms), 1).performClick();
        click(manage, R.id.btnLeaveSelected);
        assertTrue(dialogShown("채팅방 나가기"));
        // Cancelling must not leave: settle lets any call answer, and room 302 is still on the
        // server.
        pressDialog(DialogInterface.BUTTON_NEGATIVE);
        settle();
        assertNotNull(serverRoom(302));

        click(manage, R.id.btnLeaveSelected);
        // Confirming sends the leave, and the room then drops out of the server's list.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.runUntil(() -> "선택한 채팅방에서 나갔습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(serverRoom(302));
        // The reload follows the answers, so the room left is gone from it
        AppTestSupport.runUntil(() -> count(manage, R.id.recyclerManageRooms) == 1);
    }

    /**
     * Reaches the manage screen through the settings popup's item 0 and follows the started
     * intent; it returns once both seeded rooms are listed, so callers can index rows 0 and 1.
     */
    private static CCTalkManageRoomsActivity openManage() {
        CCTalkRoomListActivity list = openRooms();
        click(list, R.id.btnRoomSettings);
        pickPopupItem(list, 0);
        CCTalkManageRoomsActivity manage = (CCTalkManageRoomsActivity) AppTestSupport.follow(list);
        AppTestSupport.runUntil(() -> recycler(manage, R.id.recyclerManageRooms).getAdapter().getItemCount() == 2);
        return manage;
    }
}
