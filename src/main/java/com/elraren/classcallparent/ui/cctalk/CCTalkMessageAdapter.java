/*
 * Displays a chat message list in a RecyclerView, holding the full submitted list and a filtered
 * subset that every position, count and bind reads from. submitList replaces both lists, and
 * filter rebuilds the subset by case-insensitive text search. Each row picks its layout from the
 * message: virtual or system rows use the notice layout, messages whose sender_type is "parent"
 * use the "me" layout, and all others use the "other" layout. Me and other rows share bindCommon,
 * which shows exactly one of image thumbnail, file chip or text. Times are shown as Korean AM/PM
 * text such as "오후 2:05".
 */
package com.elraren.classcallparent.ui.cctalk;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.model.CCTalkMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CCTalkMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnAttachmentClickListener {
        void onAttachmentClick(CCTalkMessage msg);
    }

    public interface OnDateDividerClickListener {
        void onDateDividerClick();
    }

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder to pick a
     * layout.
     */
    private static final int TYPE_ME = 1;
    private static final int TYPE_OTHER = 2;
    private static final int TYPE_SYSTEM = 3;

    /**
     * items keeps every submitted message in order; visibleItems is the filtered subset in the
     * same order, and adapter positions index visibleItems.
     */
    private final List<CCTalkMessage> items = new ArrayList<>();
    private final List<CCTalkMessage> visibleItems = new ArrayList<>();

    private final OnAttachmentClickListener attachmentClickListener;
    private final OnDateDividerClickListener dateDividerClickListener;

    public CCTalkMessageAdapter(
            OnAttachmentClickListener attachmentClickListener,
            OnDateDividerClickListener dateDividerClickListener
    ) {
        this.attachmentClickListener = attachmentClickListener;
        this.dateDividerClickListener = dateDividerClickListener;
    }

    /**
     * Copies the entries into both lists, so any active filter is dropped; a null list leaves the
     * adapter empty. The whole list is redrawn with notifyDataSetChanged.
     */
    public void submitList(List<CCTalkMessage> newItems) {
        items.clear();
        visibleItems.clear();

        if (newItems != null) {
            items.addAll(newItems);
            visibleItems.addAll(newItems);
        }

        notifyDataSetChanged();
    }

    /**
     * A null or empty query restores every message. Otherwise the query is lowercased and trimmed,
     * so " Hi " becomes "hi" and matches a body of "Say HI there".
     */
    public void filter(String query) {
        visibleItems.clear();

        if (TextUtils.isEmpty(query)) {
            visibleItems.addAll(items);
        } else {
            String q = query.toLowerCase().trim();

            for (CCTalkMessage m : items) {
                // Null fields count as empty text so the concatenation never contains the word
                // "null".
                String body = m.body == null ? "" : m.body;
                String fileName = m.file_name == null ? "" : m.file_name;
                String uiLabel = m.ui_label == null ? "" : m.ui_label;

                // The fields are joined with single spaces, so a query can match across the end of
                // the body and the start of the file name.
                String target = (body + " " + fileName + " " + uiLabel).toLowerCase();

                if (target.contains(q)) {
                    visibleItems.add(m);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Reads from items rather than visibleItems, so the result ignores the current filter; returns
     * null when nothing has been submitted.
     */
    public CCTalkMessage getLastMessage() {
        if (items.isEmpty()) return null;
        return items.get(items.size() - 1);
    }

    /**
     * Returns the adapter's own list object, so changes made through it alter what the adapter
     * shows.
     */
    public List<CCTalkMessage> getVisibleItems() {
        return visibleItems;
    }

    /**
     * A message counts as system when its trimmed, lowercased sender_type is "system" or its
     * message_type starts with "system_", for example " SYSTEM_join " becomes "system_join".
     */
    private boolean isSystemMessage(CCTalkMessage item) {
        if (item == null) return false;

        String senderType = item.sender_type == null
                ? ""
                : item.sender_type.trim().toLowerCase(Locale.ROOT);

        String messageType = item.message_type == null
                ? ""
                : item.message_type.trim().toLowerCase(Locale.ROOT);

        return "system".equals(senderType) || messageType.startsWith("system_");
    }

    /**
     * Notice rows are client-made virtual entries (ui_virtual) plus any system message; both use
     * the notice layout.
     */
    private boolean isNoticeMessage(CCTalkMessage item) {
        if (item == null) return false;
        return item.ui_virtual || isSystemMessage(item);
    }

    @Override
    public int getItemViewType(int position) {
        CCTalkMessage item = visibleItems.get(position);

        // The notice check runs first, so a virtual or system row is never drawn as a bubble even
        // if its sender_type is "parent".
        if (isNoticeMessage(item)) {
            return TYPE_SYSTEM;
        }

        // "parent" is compared ignoring case but without trimming, unlike the system check above.
        return "parent".equalsIgnoreCase(item.sender_type) ? TYPE_ME : TYPE_OTHER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ME) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_cctalk_message_me,
                    parent,
                    false
            );
            return new MeVH(view);
        }

        if (viewType == TYPE_SYSTEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_cctalk_message_system,
                    parent,
                    false
            );
            return new SystemVH(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_cctalk_message_other,
                parent,
                false
        );
        return new OtherVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CCTalkMessage item = visibleItems.get(position);

        // Dispatches on the holder class created in onCreateViewHolder; me and other holders
        // differ only in layout and share the same binding.
        if (holder instanceof MeVH) {
            MeVH vh = (MeVH) holder;
            bindCommon(
                    vh.tvBody,
                    vh.tvTime,
                    vh.ivImageThumb,
                    vh.layoutFileChip,
                    vh.tvFileIcon,
                    vh.tvFileName,
                    item,
                    holder.itemView
            );
            return;
        }

        if (holder instanceof OtherVH) {
            OtherVH vh = (OtherVH) holder;
            bindCommon(
                    vh.tvBody,
                    vh.tvTime,
                    vh.ivImageThumb,
                    vh.layoutFileChip,
                    vh.tvFileIcon,
                    vh.tvFileName,
                    item,
                    holder.itemView
            );
            return;
        }

        if (holder instanceof SystemVH) {
            SystemVH vh = (SystemVH) holder;
            vh.tvSystemBody.setText(buildSystemBodyOnly(item));
            vh.tvSystemTime.setText(resolveSystemTime(item));

            // Only virtual rows whose ui_virtual_type is "date" become clickable.
            String virtualType = item.ui_virtual_type == null
                    ? ""
                    : item.ui_virtual_type.trim().toLowerCase(Locale.ROOT);

            if (item.ui_virtual && "date".equals(virtualType)) {
                holder.itemView.setOnClickListener(v -> {
                    if (dateDividerClickListener != null) {
                        dateDividerClickListener.onDateDividerClick();
                    }
                });
            } else {
                // The listener is cleared for every other notice row because holders are reused
                // and could still carry a listener from an earlier date row.
                holder.itemView.setOnClickListener(null);
            }
            return;
        }

        if (holder instanceof SystemBubbleVH) {
            SystemBubbleVH vh = (SystemBubbleVH) holder;
            vh.tvSystemBody.setText(buildSystemBodyOnly(item));
            vh.tvSystemTime.setText(resolveSystemTime(item));
        }
    }

    /**
     * Holders are recycled, so all three content views are hidden and the click listener is
     * removed before one branch sets them up again. The message_type, compared ignoring case,
     * picks the branch, and each branch returns early so only one view stays visible.
     */
    private void bindCommon(
            TextView tvBody,
            TextView tvTime,
            ImageView ivImageThumb,
            LinearLayout layoutFileChip,
            TextView tvFileIcon,
            TextView tvFileName,
            CCTalkMessage item,
            View itemView
    ) {
        tvTime.setText(formatTime(item.created_at));

        tvBody.setVisibility(View.GONE);
        ivImageThumb.setVisibility(View.GONE);
        layoutFileChip.setVisibility(View.GONE);
        itemView.setOnClickListener(null);

        if ("image".equalsIgnoreCase(item.message_type)) {
            ivImageThumb.setVisibility(View.VISIBLE);

            // file_url is passed through CCTalkUrl.toAbsoluteUrl before Glide loads it,
            // center-cropped, into the thumbnail.
            String imageUrl = CCTalkUrl.toAbsoluteUrl(item.file_url);

            Glide.with(ivImageThumb.getContext())
                    .load(imageUrl)
                    .centerCrop()
                    .into(ivImageThumb);

            itemView.setOnClickListener(v -> {
                if (attachmentClickListener != null) {
                    attachmentClickListener.onAttachmentClick(item);
                }
            });

            return;
        }

        if ("file".equalsIgnoreCase(item.message_type)) {
            layoutFileChip.setVisibility(View.VISIBLE);

            // The file chip falls back to the label "첨부파일" when the message has no file name.
            String fileName = item.file_name != null ? item.file_name : "첨부파일";
            tvFileName.setText(fileName);
            tvFileIcon.setText(resolveFileIcon(item.file_name, item.mime_type));

            itemView.setOnClickListener(v -> {
                if (attachmentClickListener != null) {
                    attachmentClickListener.onAttachmentClick(item);
                }
            });

            return;
        }

        // Any message_type other than image or file, null included, is shown as plain body text.
        tvBody.setVisibility(View.VISIBLE);
        tvBody.setText(item.body != null ? item.body : "");
    }

    /**
     * Virtual rows show ui_label as given, while real system messages show body with surrounding
     * whitespace trimmed.
     */
    private String buildSystemBodyOnly(CCTalkMessage item) {
        if (item == null) return "";

        if (item.ui_virtual) {
            return item.ui_label == null ? "" : item.ui_label;
        }

        return item.body == null ? "" : item.body.trim();
    }

    /**
     * Virtual rows get an empty time; other rows use formatTime on created_at.
     */
    private String resolveSystemTime(CCTalkMessage item) {
        if (item == null) return "";
        if (item.ui_virtual) return "";
        return formatTime(item.created_at);
    }

    /**
     * Empty or blank input gives an empty string. Parsed dates use the "a h:mm" pattern, so 14:05
     * is shown as "오후 2:05".
     */
    private String formatTime(String dateTime) {
        if (dateTime == null || dateTime.trim().isEmpty()) {
            return "";
        }

        Date date = parseDate(dateTime);

        if (date == null) {
            // Unparseable: fall back to the HH:mm part of a "yyyy-MM-dd HH:mm..." string
            if (dateTime.length() >= 16) {
                // Characters 11 to 15 are taken as the HH:mm part and converted by toAmPm; input
                // shorter than 16 characters is returned unchanged.
                return toAmPm(dateTime.substring(11, 16));
            }
            return dateTime;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("a h:mm", Locale.KOREAN);
        String result = sdf.format(date);

        // Any English AM/PM markers are swapped for Korean ones so this path matches the text that
        // toAmPm produces.
        return result
                .replace("AM", "오전")
                .replace("PM", "오후");
    }

    /**
     * Tries the four patterns in order and returns the first successful parse, or null if all
     * fail. Non-lenient parsing rejects out-of-range fields such as hour 25.
     * DateFormat.parse(String) does not need the whole string, so trailing text after the matched
     * part does not stop a match.
     */
    private Date parseDate(String dateTime) {
        String[] patterns = new String[]{
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd'T'HH:mm"
        };

        for (String pattern : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.KOREAN);
                sdf.setLenient(false);
                return sdf.parse(dateTime);
            } catch (ParseException ignored) {
            }
        }

        return null;
    }

    /**
     * Converts a 24-hour "HH:mm" string: "00:30" becomes "오전 12:30" and "13:07" becomes "오후 1:07".
     * Any parse or index failure returns the input unchanged.
     */
    private String toAmPm(String time) {
        try {
            String[] parts = time.split(":");
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);

            String ampm = hour < 12 ? "오전" : "오후";
            // hour % 12 maps 0 and 12 to 0, which is then shown as 12.
            int displayHour = hour % 12;
            if (displayHour == 0) displayHour = 12;

            return ampm + " " + displayHour + ":" + String.format(Locale.KOREAN, "%02d", minute);
        } catch (Exception e) {
            return time;
        }
    }

    /**
     * The lowercased file-name extension is checked first. The MIME type is checked only when no
     * extension matches, and only for the "image/" prefix, compared with case. Anything else gets
     * the generic 📄 icon.
     */
    private String resolveFileIcon(String fileName, String mimeType) {
        String lower = fileName == null ? "" : fileName.toLowerCase();

        if (lower.endsWith(".pdf")) return "📕";
        if (lower.endsWith(".xls") || lower.endsWith(".xlsx")) return "📗";
        if (lower.endsWith(".ppt") || lower.endsWith(".pptx")) return "📙";
        if (lower.endsWith(".doc") || lower.endsWith(".docx")) return "📘";
        if (lower.endsWith(".hwp") || lower.endsWith(".hwpx")) return "📝";
        if (lower.endsWith(".zip")) return "🗜️";

        if (mimeType != null && mimeType.startsWith("image/")) return "🖼️";

        return "📄";
    }

    /**
     * Counts visibleItems, so the row count drops while a filter is active.
     */
    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * Looks up its views once per holder. It uses the same view ids as OtherVH, which lets
     * bindCommon serve both layouts.
     */
    static class MeVH extends RecyclerView.ViewHolder {
        final TextView tvBody;
        final TextView tvTime;
        final ImageView ivImageThumb;
        final LinearLayout layoutFileChip;
        final TextView tvFileIcon;
        final TextView tvFileName;

        MeVH(@NonNull View itemView) {
            super(itemView);
            tvBody = itemView.findViewById(R.id.tvMsgBody);
            tvTime = itemView.findViewById(R.id.tvMsgTime);
            ivImageThumb = itemView.findViewById(R.id.ivImageThumb);
            layoutFileChip = itemView.findViewById(R.id.layoutFileChip);
            tvFileIcon = itemView.findViewById(R.id.tvFileIcon);
            tvFileName = itemView.findViewById(R.id.tvFileName);
        }
    }

    static class OtherVH extends RecyclerView.ViewHolder {
        final TextView tvBody;
        final TextView tvTime;
        final ImageView ivImageThumb;
        final LinearLayout layoutFileChip;
        final TextView tvFileIcon;
        final TextView tvFileName;

        OtherVH(@NonNull View itemView) {
            super(itemView);
            tvBody = itemView.findViewById(R.id.tvMsgBody);
            tvTime = itemView.findViewById(R.id.tvMsgTime);
            ivImageThumb = itemView.findViewById(R.id.ivImageThumb);
            layoutFileChip = itemView.findViewById(R.id.layoutFileChip);
            tvFileIcon = itemView.findViewById(R.id.tvFileIcon);
            tvFileName = itemView.findViewById(R.id.tvFileName);
        }
    }

    /**
     * Holder for notice rows: the body or label text and an optional time.
     */
    static class SystemVH extends RecyclerView.ViewHolder {
        final TextView tvSystemBody;
        final TextView tvSystemTime;

        SystemVH(@NonNull View itemView) {
            super(itemView);
            tvSystemBody = itemView.findViewById(R.id.tvSystemBody);
            tvSystemTime = itemView.findViewById(R.id.tvSystemTime);
        }
    }

    static class SystemBubbleVH extends RecyclerView.ViewHolder {
        final TextView tvSystemBody;
        final TextView tvSystemTime;

        SystemBubbleVH(@NonNull View itemView) {
            super(itemView);
            tvSystemBody = itemView.findViewById(R.id.tvSystemBody);
            tvSystemTime = itemView.findViewById(R.id.tvSystemTime);
        }
    }
}
