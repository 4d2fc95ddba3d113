/*
 * Shows a month grid dialog in which only the dates passed in as available can be tapped. Tapping
 * one reports its date key to the listener and closes the dialog. newInstance stores the available
 * dates and an optional initial date in the arguments. onCreateDialog reads them, picks the
 * starting month and wires the previous and next buttons. renderCalendar rebuilds the grid from
 * buildCellsForMonth each time the month cursor moves. The cursor, the available set and the
 * initial date are state shared by these steps, and the views must be bound in onCreateDialog
 * before renderCalendar can draw anything.
 */
package com.elraren.classcallparent.ui.cctalk;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elraren.classcallparent.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CCTalkCalendarDialogFragment extends DialogFragment {

    /**
     * Receives the chosen date as a key with a four-digit year, two-digit month and two-digit day
     * joined by hyphens, the same form that buildCellsForMonth produces.
     */
    public interface OnDateSelectedListener {
        void onDateSelected(String dateKey);
    }

    private static final String ARG_AVAILABLE_DATES = "available_dates";
    private static final String ARG_INITIAL_DATE = "initial_date";

    /**
     * onCreateDialog moves it to day 1 in every branch, so adding or subtracting a month never
     * clamps the day; rendering uses only its year and month.
     */
    private final Calendar monthCursor = Calendar.getInstance(Locale.KOREAN);
    /**
     * Keys that make a day tappable. A key matches only if it is in exactly the zero-padded form
     * built in buildCellsForMonth.
     */
    private final Set<String> availableDates = new HashSet<>();

    @Nullable
    private OnDateSelectedListener listener;

    private TextView tvMonthTitle;
    private GridLayout gridCalendarDays;
    private String initialDate;

    /**
     * A null initial date means the starting month comes from the latest available date or,
     * failing that, from the current month.
     */
    public static CCTalkCalendarDialogFragment newInstance(ArrayList<String> availableDates, @Nullable String initialDate) {
        CCTalkCalendarDialogFragment fragment = new CCTalkCalendarDialogFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_AVAILABLE_DATES, availableDates);
        args.putString(ARG_INITIAL_DATE, initialDate);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDateSelectedListener(@Nullable OnDateSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View root = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_cctalk_calendar, null, false);

        tvMonthTitle = root.findViewById(R.id.tvCalendarMonthTitle);
        gridCalendarDays = root.findViewById(R.id.gridCalendarDays);
        ImageButton btnPrev = root.findViewById(R.id.btnCalendarPrev);
        ImageButton btnNext = root.findViewById(R.id.btnCalendarNext);
        TextView btnCancel = root.findViewById(R.id.btnCalendarCancel);

        Bundle args = getArguments();
        if (args != null) {
            ArrayList<String> dates = args.getStringArrayList(ARG_AVAILABLE_DATES);
            if (dates != null) {
                // Adding into a set makes repeated dates in the argument list harmless.
                availableDates.addAll(dates);
            }
            initialDate = args.getString(ARG_INITIAL_DATE);
        }

        // The starting month is the initial date's month if that date parses, else the month of
        // the latest available date, else the current month; in each case the day is set to 1.
        if (!TextUtils.isEmpty(initialDate)) {
            Calendar parsed = parseDateToCalendar(initialDate);
            if (parsed != null) {
                monthCursor.set(Calendar.YEAR, parsed.get(Calendar.YEAR));
                monthCursor.set(Calendar.MONTH, parsed.get(Calendar.MONTH));
                monthCursor.set(Calendar.DAY_OF_MONTH, 1);
            } else {
                monthCursor.set(Calendar.DAY_OF_MONTH, 1);
            }
        } else if (!availableDates.isEmpty()) {
            // The lexicographic maximum is also the latest date, because the keys are zero-padded
            // and put the year first.
            String latest = findLatestDate(availableDates);
            Calendar parsed = parseDateToCalendar(latest);
            if (parsed != null) {
                monthCursor.set(Calendar.YEAR, parsed.get(Calendar.YEAR));
                monthCursor.set(Calendar.MONTH, parsed.get(Calendar.MONTH));
                monthCursor.set(Calendar.DAY_OF_MONTH, 1);
            } else {
                monthCursor.set(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            monthCursor.set(Calendar.DAY_OF_MONTH, 1);
        }

        // Because the cursor sits on day 1, adding a month always lands on day 1 of the
        // neighbouring month; Calendar carries the year, so stepping back from January gives
        // December of the year before.
        btnPrev.setOnClickListener(v -> {
            monthCursor.add(Calendar.MONTH, -1);
            renderCalendar();
        });

        btnNext.setOnClickListener(v -> {
            monthCursor.add(Calendar.MONTH, 1);
            renderCalendar();
        });

        btnCancel.setOnClickListener(v -> dismiss());

        // First draw; after this, only the month buttons trigger a redraw.
        renderCalendar();

        return new AlertDialog.Builder(requireContext())
                .setView(root)
                .create();
    }

    private void renderCalendar() {
        // Guards against a call before onCreateDialog has bound the views.
        if (tvMonthTitle == null || gridCalendarDays == null) {
            return;
        }

        SimpleDateFormat titleFormat = new SimpleDateFormat("yyyy년 M월", Locale.KOREAN);
        tvMonthTitle.setText(titleFormat.format(monthCursor.getTime()));

        // The grid is rebuilt from scratch on every month change, with a freshly inflated item
        // view for each cell.
        gridCalendarDays.removeAllViews();

        List<DayCell> cells = buildCellsForMonth(monthCursor);

        for (DayCell cell : cells) {
            View itemView = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_cctalk_calendar_day, gridCalendarDays, false);

            TextView tvDay = itemView.findViewById(R.id.tvCalendarDay);

            // A cell is a weekday header, a blank filler (empty dateKey) or a real day; only the
            // real days can become clickable.
            if (cell.isHeader) {
                tvDay.setText(cell.label);
                tvDay.setTextColor(0xFF6B7280);
                tvDay.setTextSize(12f);
                itemView.setEnabled(false);
                itemView.setClickable(false);
                itemView.setBackground(null);
            } else if (TextUtils.isEmpty(cell.dateKey)) {
                tvDay.setText("");
                itemView.setEnabled(false);
                itemView.setClickable(false);
                itemView.setBackground(null);
            } else {
                tvDay.setText(cell.label);

                // A day is tappable only when its key is in the available set. The selected style
                // needs both availability and a match with the initial date, so an initial date
                // that is not available gets no highlight.
                boolean enabled = availableDates.contains(cell.dateKey);
                boolean selected = !TextUtils.isEmpty(initialDate) && initialDate.equals(cell.dateKey);

                if (enabled) {
                    tvDay.setTextColor(0xFF111827);
                    itemView.setAlpha(1.0f);
                    if (selected) {
                        tvDay.setBackgroundResource(R.drawable.bg_cctalk_calendar_day_selected);
                        tvDay.setTextColor(0xFFFFFFFF);
                    } else {
                        tvDay.setBackgroundResource(R.drawable.bg_cctalk_calendar_day_enabled);
                    }
                    // Reports first and then dismisses; with no listener, the tap only closes the
                    // dialog.
                    itemView.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onDateSelected(cell.dateKey);
                        }
                        dismiss();
                    });
                } else {
                    tvDay.setTextColor(0xFFBFC5CE);
                    tvDay.setBackground(null);
                    itemView.setAlpha(0.55f);
                    itemView.setOnClickListener(null);
                }
            }

            // A width of 0 with column weight 1 makes every cell share the row width equally; the
            // undefined column index lets GridLayout place the cells in the order they are added.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 0;
            lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            lp.setMargins(4, 4, 4, 4);
            itemView.setLayoutParams(lp);

            gridCalendarDays.addView(itemView);
        }
    }

    @NonNull
    private List<DayCell> buildCellsForMonth(@NonNull Calendar cursor) {
        List<DayCell> cells = new ArrayList<>();

        // The headers start on Sunday to match the offset computed below from DAY_OF_WEEK.
        String[] headers = new String[]{"일", "월", "화", "수", "목", "금", "토"};
        for (String header : headers) {
            DayCell headerCell = new DayCell();
            headerCell.isHeader = true;
            headerCell.label = header;
            cells.add(headerCell);
        }

        Calendar firstDay = (Calendar) cursor.clone();
        firstDay.set(Calendar.DAY_OF_MONTH, 1);

        // Example: a month starting on Wednesday gives DAY_OF_WEEK 4, so the offset is 3 and three
        // blank cells come before day 1.
        int firstDayOfWeek = firstDay.get(Calendar.DAY_OF_WEEK); // Sunday=1
        int offset = firstDayOfWeek - 1;

        for (int i = 0; i < offset; i++) {
            cells.add(new DayCell());
        }

        int daysInMonth = firstDay.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= daysInMonth; day++) {
            DayCell dayCell = new DayCell();
            dayCell.label = String.valueOf(day);
            dayCell.dateKey = String.format(Locale.KOREAN, "%04d-%02d-%02d",
                    firstDay.get(Calendar.YEAR),
                    firstDay.get(Calendar.MONTH) + 1,
                    day);
            cells.add(dayCell);
        }

        // Pads the last row. For a 31-day month starting on Saturday there are 7 headers, 6 blanks
        // and 31 days, 44 cells in all, so 5 blanks are added to reach 49.
        while (cells.size() % 7 != 0) {
            cells.add(new DayCell());
        }

        return cells;
    }

    @Nullable
    private Calendar parseDateToCalendar(@Nullable String date) {
        try {
            if (date == null) return null;
            String[] parts = date.split("-");
            if (parts.length != 3) return null;
            int year = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1]) - 1;
            int day = Integer.parseInt(parts[2]);
            Calendar calendar = Calendar.getInstance(Locale.KOREAN);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar;
        } catch (Exception e) {
            return null;
        }
    }

    @NonNull
    private String findLatestDate(@NonNull Set<String> dates) {
        String latest = "";
        for (String date : dates) {
            if (date == null) continue;
            if (date.compareTo(latest) > 0) {
                latest = date;
            }
        }
        return latest;
    }

    /**
     * One grid slot: a weekday header, a blank filler with an empty dateKey, or a day with its
     * label and key.
     */
    private static class DayCell {
        boolean isHeader = false;
        String label = "";
        String dateKey = "";
    }
}
