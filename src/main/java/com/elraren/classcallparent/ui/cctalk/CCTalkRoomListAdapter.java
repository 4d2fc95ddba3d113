/*
 * Shows chat rooms in a RecyclerView and narrows them with a text search. The adapter keeps two
 * lists: every room it was given, and the subset currently shown. submitList fills both and clears
 * any filter. filter rebuilds the shown list from the full one, and binding, counting and row
 * clicks all read only the shown list. Each row click passes its bound room to the listener.
 */
package com.elraren.classcallparent.ui.cctalk;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elraren.classcallparent.R;
import com.elraren.classcallparent.model.CCTalkRoom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CCTalkRoomListAdapter extends RecyclerView.Adapter<CCTalkRoomListAdapter.VH> {
    public interface OnRoomClickListener { void onRoomClick(CCTalkRoom room); }

    /**
     * Holds every submitted room. filter never changes this list, so clearing the query brings
     * every room back.
     */
    private final List<CCTalkRoom> originalItems = new ArrayList<>();
    /**
     * The positions given to onBindViewHolder and the value of getItemCount both refer to this
     * list, never to originalItems.
     */
    private final List<CCTalkRoom> visibleItems = new ArrayList<>();
    private final OnRoomClickListener listener;

    public CCTalkRoomListAdapter(OnRoomClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument leaves both lists empty. Any search that was active is dropped, so the
     * caller must call filter again to reapply it.
     */
    public void submitList(List<CCTalkRoom> items) {
        originalItems.clear();
        visibleItems.clear();
        if (items != null) {
            originalItems.addAll(items);
            visibleItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a copy, so a caller that changes the returned list does not change the adapter.
     */
    public List<CCTalkRoom> getVisibleItems() {
        return new ArrayList<>(visibleItems);
    }

    /**
     * Returns a copy of every room, whatever the filter shows.
     */
    public List<CCTalkRoom> getAllItems() {
        return new ArrayList<>(originalItems);
    }

    /**
     * A null or empty query shows all rooms. Otherwise the query is lowercased and trimmed, so a
     * query of only spaces becomes "", which every room contains. A query of " Math " becomes
     * "math" and keeps a room titled "Math Club".
     */
    public void filter(String query) {
        visibleItems.clear();
        if (TextUtils.isEmpty(query)) {
            visibleItems.addAll(originalItems);
        } else {
            String q = query.toLowerCase(Locale.getDefault()).trim();
            for (CCTalkRoom item : originalItems) {
                // Null fields count as empty. The spaces between fields let a query span two of
                // them: "club hi" matches a room with title "Club" and last message "Hi there".
                String haystack = (item.title == null ? "" : item.title) + " "
                        + (item.subtitle == null ? "" : item.subtitle) + " "
                        + (item.last_message == null ? "" : item.last_message);
                haystack = haystack.toLowerCase(Locale.getDefault());
                if (haystack.contains(q)) visibleItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cctalk_room, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        CCTalkRoom item = visibleItems.get(position);
        holder.tvTitle.setText(item.title != null ? item.title : "상담방");
        holder.tvSubtitle.setText(item.subtitle != null ? item.subtitle : "");
        // An empty or null subtitle is removed from the layout rather than left as a blank line.
        holder.tvSubtitle.setVisibility(TextUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);
        holder.tvLastMessage.setText(item.last_message != null ? item.last_message : "");
        holder.tvTime.setText(formatTime(item.last_message_at));
        holder.tvUnread.setVisibility(item.unread_count > 0 ? View.VISIBLE : View.GONE);
        holder.tvUnread.setText(String.valueOf(item.unread_count));
        // The avatar is the first UTF-16 char of the title, or "P" when the title is null or
        // empty.
        String first = !TextUtils.isEmpty(item.title) ? item.title.substring(0, 1) : "P";
        holder.tvAvatar.setText(first);
        // The lambda captures the room bound at this moment, and each rebind replaces it.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onRoomClick(item);
        });
    }

    /**
     * Takes chars 11 to 15 of any string of 16 or more chars, so "yyyy-MM-dd HH:mm:ss" shows
     * "HH:mm". Shorter strings are shown unchanged, and null or blank shows nothing.
     */
    private String formatTime(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        if (raw.length() >= 16) return raw.substring(11, 16);
        return raw;
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * Looks up the row's views once per inflated row so later binds reuse them.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvAvatar;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvLastMessage;
        TextView tvTime;
        TextView tvUnread;

        VH(@NonNull View itemView) {
            super(itemView);
            tvAvatar = itemView.findViewById(R.id.tvRoomAvatar);
            tvTitle = itemView.findViewById(R.id.tvRoomTitle);
            tvSubtitle = itemView.findViewById(R.id.tvRoomSubtitle);
            tvLastMessage = itemView.findViewById(R.id.tvRoomLastMessage);
            tvTime = itemView.findViewById(R.id.tvRoomTime);
            tvUnread = itemView.findViewById(R.id.tvRoomUnread);
        }
    }
}
