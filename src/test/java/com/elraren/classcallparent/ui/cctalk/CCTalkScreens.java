package com.elraren.classcallparent.ui.cctalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.CCTalkMessage;
import com.elraren.classcallparent.model.CCTalkMessagesResponse;
import com.elraren.classcallparent.model.CCTalkRoom;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** What the CCTalk tests share: the signed-in start from the rooms list, rows read off the screen, the server's state. */
final class CCTalkScreens {

    static final String MATH = "해오름 수학학원", ENGLISH = "별빛 영어학원";

    private CCTalkScreens() {}

    /** Puts the stand-in server back to its seed, so that each test starts from the same rooms. */
    static void resetServer() {
        AppTestSupport.server().reset();
        // Robolectric keeps statics between tests: FileProvider would keep an earlier test's cache folder
        call(() -> {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            return null;
        });
    }

    /** Signs in the seed's second parent (one academy without a room, and a closed room) as LoginActivity does. */
    static void signInSecondParent() {
        AppTestSupport.signIn("parent2@example.com", "password123");
    }

    /** The rooms list as home opens it, for the seeded parent, once its rooms are shown. */
    static CCTalkRoomListActivity openRooms() {
        AppTestSupport.signInSeedParent();
        return openRoomsSignedIn();
    }

    static CCTalkRoomListActivity openRoomsSignedIn() {
        CCTalkRoomListActivity list = Robolectric.buildActivity(CCTalkRoomListActivity.class).setup().get();
        AppTestSupport.runUntil(() -> count(list, R.id.recyclerRooms) > 0);
        return list;
    }

    /** Lets calls already under way answer (half a second of real time), without moving the clock on to the next poll. */
    static void settle() {
        for (long until = System.currentTimeMillis() + 500; System.currentTimeMillis() < until; ) {
            shadowOf(Looper.getMainLooper()).idle();
            call(() -> {
                Thread.sleep(10);
                return null;
            });
        }
    }

    /** Taps the room titled so in the list and opens the chat it starts, once its messages are shown. */
    static CCTalkChatActivity openChat(CCTalkRoomListActivity list, String title) {
        List<String> titles = roomTitles(list);
        row(recycler(list, R.id.recyclerRooms), titles.indexOf(title)).performClick();
        CCTalkChatActivity chat = (CCTalkChatActivity) AppTestSupport.follow(list);
        AppTestSupport.runUntil(() -> count(chat, R.id.recyclerMessages) > 0);
        return chat;
    }

    static int count(Activity a, int recyclerId) {
        return ((RecyclerView) a.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    /** The list laid out tall enough to hold every row. */
    static RecyclerView recycler(Activity a, int id) {
        return layout(a.findViewById(id), 30000);
    }

    static RecyclerView layout(RecyclerView rv, int height) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, height);
        return rv;
    }

    static View row(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> roomTitles(Activity a) {
        RecyclerView rv = recycler(a, a.findViewById(R.id.recyclerRooms) != null ? R.id.recyclerRooms : R.id.recyclerManageRooms);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(text(row(rv, i), R.id.tvRoomTitle));
        }
        return out;
    }

    /** The chat's rows as shown: "me: …", "other: …", "— …" (dividers, marker, system), "[image]", "[file] name". */
    static List<String> chatRows(CCTalkChatActivity chat) {
        RecyclerView rv = recycler(chat, R.id.recyclerMessages);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(i);
            View v = vh.itemView;
            if (vh instanceof CCTalkMessageAdapter.SystemVH) {
                out.add("— " + text(v, R.id.tvSystemBody));
                continue;
            }
            String who = vh instanceof CCTalkMessageAdapter.MeVH ? "me: " : "other: ";
            if (v.findViewById(R.id.ivImageThumb).getVisibility() == View.VISIBLE) out.add(who + "[image]");
            else if (v.findViewById(R.id.layoutFileChip).getVisibility() == View.VISIBLE) out.add(who + "[file] " + text(v, R.id.tvFileName));
            else out.add(who + text(v, R.id.tvMsgBody));
        }
        return out;
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The latest dialog's title and message, "title|message". */
    static String dialogText() {
        AlertDialog d = dialog();
        TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = d.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText()) + "|" + (message == null ? "" : message.getText());
    }

    static boolean dialogShown(String title) {
        return ShadowDialog.getLatestDialog() != null && dialogText().startsWith(title + "|");
    }

    static void pressDialog(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pickDialogItem(int position) {
        ListView items = dialog().getListView();
        items.performItemClick(items.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the item at this position of the PopupMenu last shown. */
    static void pickPopupItem(Activity a, int position) {
        ListView menu = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getChildAt(position), position, position);
    }

    /** Answers the picker the chat started (GetContent or OpenDocument) with this file, as a content Uri of the app's FileProvider. */
    static void answerPicker(CCTalkChatActivity chat, File file) {
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        if (picker.filterEquals(shadowOf(chat).peekNextStartedActivity())) shadowOf(chat).getNextStartedActivity();
        Uri uri = FileProvider.getUriForFile(chat, chat.getPackageName() + ".fileprovider", file);
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static File cacheFile(String name, byte[] data) {
        File dir = new File(AppTestSupport.app().getCacheDir(), "picked");
        dir.mkdirs();
        File f = new File(dir, name);
        return call(() -> {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(data);
            }
            return f;
        });
    }

    // ---- images made for the pickers ----

    /** A white JPEG of this size, padded with zeros after its end to at least padTo bytes (a photo's file size). */
    static byte[] jpeg(int width, int height, int padTo) {
        byte[] img = encode(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg");
        return img.length >= padTo ? img : Arrays.copyOf(img, padTo);
    }

    static byte[] encode(BufferedImage image, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        call(() -> ImageIO.write(image, format, out));
        return out.toByteArray();
    }

    static int[] imageSize(byte[] data) {
        BufferedImage img = call(() -> ImageIO.read(new ByteArrayInputStream(data)));
        return new int[]{img.getWidth(), img.getHeight()};
    }

    // ---- the server's state, read through the app's own API ----

    static ParentApiService api() {
        return ApiClient.get(AppTestSupport.app()).create(ParentApiService.class);
    }

    static List<CCTalkRoom> serverRooms() {
        return call(() -> api().getRooms("cctalk/rooms", "latest", 1).execute().body().rooms);
    }

    static CCTalkRoom serverRoom(long id) {
        for (CCTalkRoom r : serverRooms()) if (r.id == id) return r;
        return null;
    }

    static CCTalkMessagesResponse serverMessages(long roomId) {
        return call(() -> api().getMessages("cctalk/rooms/" + roomId + "/messages", null, 300, null, 1).execute().body());
    }

    static CCTalkMessage lastMessage(long roomId) {
        List<CCTalkMessage> ms = serverMessages(roomId).messages;
        return ms.get(ms.size() - 1);
    }

    /** POST cctalk/rooms/<id>/<action> (leave, invite, ...) as the signed-in parent. */
    static void serverAction(long roomId, String action, String targetUserType) {
        Map<String, Object> body = new HashMap<>();
        if (targetUserType != null) body.put("target_user_type", targetUserType);
        call(() -> api().inviteRoom("cctalk/rooms/" + roomId + "/" + action, 1, body).execute());
    }

    static void serverSend(long roomId, String text) {
        Map<String, Object> body = new HashMap<>();
        body.put("room_id", roomId);
        body.put("message_type", "text");
        body.put("body", text);
        call(() -> api().sendMessage(body).execute());
    }

    static byte[] download(String url) {
        return call(() -> {
            try (InputStream in = new URL(url).openStream()) {
                return in.readAllBytes();
            }
        });
    }

    static <T> T call(Callable<T> c) {
        try {
            return c.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
