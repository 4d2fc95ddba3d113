/*
 * Adapts a list of notice DTOs to RecyclerView rows. submitList replaces the whole backing list,
 * and onBindViewHolder fills in the title, a truncated timestamp, the view count and a new badge.
 * A row tap forwards that row's DTO to the optional listener.
 */
package com.elraren.classcallparent.ui.notice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elraren.classcallparent.R;
import com.elraren.classcallparent.model.ParentNoticeDto;

import java.util.ArrayList;
import java.util.List;

/**
 * 공지사항 목록 어댑터입니다.
 * 카드를 누르면 상세 화면으로 이동하는 클릭 콜백을 제공합니다.
 */
public class NoticeListAdapter extends RecyclerView.Adapter<NoticeListAdapter.VH> {

    public interface OnNoticeClickListener {
        void onClick(ParentNoticeDto notice);
    }

    /**
     * The adapter's own list: submitted elements are copied in, and the caller's list object is
     * not kept.
     */
    private final List<ParentNoticeDto> items = new ArrayList<>();
    private final OnNoticeClickListener listener;

    public NoticeListAdapter(OnNoticeClickListener listener) {
        this.listener = listener;
    }

    /**
     * With no listener, row taps do nothing.
     */
    public NoticeListAdapter() {
        this(null);
    }

    public void submitList(List<ParentNoticeDto> list) {
        items.clear();
        // A null list leaves the adapter empty; notifyDataSetChanged redraws every row because no
        // per-item diff is computed.
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notice, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        ParentNoticeDto dto = items.get(position);
        holder.tvTitle.setText(dto.title);

        // A null timestamp is treated as empty, so the meta text becomes " · 조회 N" with N the view
        // count.
        String date = dto.createdAt == null ? "" : dto.createdAt;
        // 리스트에서는 작성 시각의 앞 16자만 표시합니다.
        if (date.length() >= 16) date = date.substring(0, 16);
        holder.tvMeta.setText(date + " · 조회 " + dto.views);

        // The badge shows only when isNew equals 1; any other value hides it.
        holder.tvNewBadge.setVisibility(dto.isNew == 1 ? View.VISIBLE : View.GONE);
        // The lambda captures this bind's dto, so a recycled view reports whichever notice it was
        // last bound to.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(dto);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvMeta;
        TextView tvNewBadge;

        VH(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvMeta = itemView.findViewById(R.id.tvMeta);
            tvNewBadge = itemView.findViewById(R.id.tvNewBadge);
        }
    }
}
