/*
 * Binds rooms to checkable rows and keeps the selection as a set of room ids, separate from the
 * list. Tapping a row or its check box toggles the id, redraws all rows and reports the new count
 * to the listener. submitList and clearSelection also empty the set and report. getSelectedRooms
 * walks the current list in order and returns the rooms whose ids are selected.
 */
package com.elraren.classcallparent.ui.cctalk;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elraren.classcallparent.R;
import com.elraren.classcallparent.model.CCTalkRoom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CCTalkManageRoomsAdapter extends RecyclerView.Adapter<CCTalkManageRoomsAdapter.VH> {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectedCount);
    }

    private final List<CCTalkRoom> items = new ArrayList<>();
    /**
     * Keyed by id, so the selection follows rooms rather than positions; it is emptied on every
     * new list.
     */
    private final Set<Long> selectedRoomIds = new HashSet<>();
    private final OnSelectionChangedListener listener;

    public CCTalkManageRoomsAdapter(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    public void submitList(List<CCTalkRoom> rooms) {
        items.clear();
        selectedRoomIds.clear();
        if (rooms != null) items.addAll(rooms);
        notifyDataSetChanged();
        notifySelection();
    }

    /**
     * Returns rooms in list order, built fresh on each call; a selected id with no matching room
     * in items is not returned.
     */
    public List<CCTalkRoom> getSelectedRooms() {
        List<CCTalkRoom> result = new ArrayList<>();
        for (CCTalkRoom room : items) {
            if (selectedRoomIds.contains(room.id)) {
                result.add(room);
            }
        }
        return result;
    }

    public void clearSelection() {
        selectedRoomIds.clear();
        notifyDataSetChanged();
        notifySelection();
    }

    private void toggle(CCTalkRoom room) {
        if (selectedRoomIds.contains(room.id)) selectedRoomIds.remove(room.id);
        else selectedRoomIds.add(room.id);
        // Redrawing every row makes each check box take its state from the set again.
        notifyDataSetChanged();
        notifySelection();
    }

    private void notifySelection() {
        if (listener != null) {
            listener.onSelectionChanged(selectedRoomIds.size());
        }
    }

    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_manage_room, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        CCTalkRoom room = items.get(position);

        // The check state comes from the set on every bind, so a recycled row never keeps a stale
        // check.
        holder.checkRoom.setChecked(selectedRoomIds.contains(room.id));
        holder.tvTitle.setText(room.title != null ? room.title : "상담방");
        holder.tvSubtitle.setText(room.subtitle != null ? room.subtitle : "");
        holder.tvSubtitle.setVisibility(TextUtils.isEmpty(room.subtitle) ? View.GONE : View.VISIBLE);

        // The badge is hidden for a zero or negative count; its text is set either way.
        holder.tvUnread.setVisibility(room.unread_count > 0 ? View.VISIBLE : View.GONE);
        holder.tvUnread.setText(String.valueOf(room.unread_count));

        // The avatar shows the first character of the title, or P when the title is null or empty.
        String avatarText = !TextUtils.isEmpty(room.title) ? room.title.substring(0, 1) : "P";
        holder.tvAvatar.setText(avatarText);

        // The check box gets the same handler as the row, so a tap on either goes through toggle,
        // and the rebind that follows sets the check from the set.
        View.OnClickListener click = v -> toggle(room);
        holder.itemView.setOnClickListener(click);
        holder.checkRoom.setOnClickListener(click);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        CheckBox checkRoom;
        TextView tvAvatar;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvUnread;

        VH(@NonNull View itemView) {
            super(itemView);
            checkRoom = itemView.findViewById(R.id.checkRoom);
            tvAvatar = itemView.findViewById(R.id.tvRoomAvatar);
            tvTitle = itemView.findViewById(R.id.tvRoomTitle);
            tvSubtitle = itemView.findViewById(R.id.tvRoomSubtitle);
            tvUnread = itemView.findViewById(R.id.tvRoomUnread);
        }
    }
}
