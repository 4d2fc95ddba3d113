/*
 * Shows one child's attendance at one affiliation, a month at a time. loadMonth fetches the
 * month's days and fills two lists kept in step by index: days holds the DayItem objects and
 * dayAdapter holds the row strings, so a tapped row's position finds its DayItem and loadDay
 * fetches that date's sessions. The month request is kept in monthCall and cancelled when a new
 * month is asked for. Day requests are not cancelled; instead, txtSelectedDate records the latest
 * tapped date and a reply for any other date is dropped.
 */
package com.elraren.classcallparent.ui.attendance;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.ParentAttendanceDayResponse;
import com.elraren.classcallparent.model.ParentAttendanceMonthResponse;
import com.elraren.classcallparent.util.SystemInsetsUtil;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 자녀 출결: 한 달의 날짜별 상태와 등·하원 시각(attendance_month), 누른 날의 출결 기록(attendance_day).
 * extra_child_profile_id(int), extra_affiliation_id(long), extra_child_name(선택)으로 연다.
 */
public class AttendanceActivity extends AppCompatActivity {

    private ParentApiService api;
    private int childProfileId;
    private long affiliationId;
    /**
     * Starts at the device's current month and moves one month per arrow tap; YearMonth handles
     * the year change, so going back from January gives December of the previous year.
     */
    private YearMonth month = YearMonth.now();

    private TextView txtMonth;
    private SwipeRefreshLayout swipeRefreshAttendance;
    private TextView txtSelectedDate;
    private TextView txtDayStatus;
    private LinearLayout layoutAttendanceSessions;

    /**
     * Index i here is the DayItem shown at adapter row i; both are cleared together and filled in
     * the same loop.
     */
    private final List<ParentAttendanceMonthResponse.DayItem> days = new ArrayList<>();
    private ArrayAdapter<String> dayAdapter;
    /**
     * The month request in flight, kept so the next loadMonth can cancel it.
     */
    private Call<ParentAttendanceMonthResponse> monthCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);
        SystemInsetsUtil.applySafeArea(this);

        api = ApiClient.get(this).create(ParentApiService.class);
        // Both ids default to 0 when the extras are missing and are then sent to the server
        // unchanged; MainActivity opens this screen only when both are positive.
        childProfileId = getIntent().getIntExtra("extra_child_profile_id", 0);
        affiliationId = getIntent().getLongExtra("extra_affiliation_id", 0L);
        String childName = getIntent().getStringExtra("extra_child_name");

        TextView txtStudentName = findViewById(R.id.txtStudentName);
        txtStudentName.setText(childName == null || childName.isEmpty() ? "출결" : childName + " 출결");
        txtMonth = findViewById(R.id.txtMonth);
        swipeRefreshAttendance = findViewById(R.id.swipeRefreshAttendance);
        txtSelectedDate = findViewById(R.id.txtSelectedDate);
        txtDayStatus = findViewById(R.id.txtDayStatus);
        layoutAttendanceSessions = findViewById(R.id.layoutAttendanceSessions);

        ListView listDays = findViewById(R.id.listDays);
        dayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listDays.setAdapter(dayAdapter);
        // The position is also an index into days, because days and the adapter rows are filled in
        // the same order.
        listDays.setOnItemClickListener((parent, view, position, id) -> loadDay(days.get(position).date));

        findViewById(R.id.btnPrevMonth).setOnClickListener(v -> {
            month = month.minusMonths(1);
            loadMonth();
        });
        findViewById(R.id.btnNextMonth).setOnClickListener(v -> {
            month = month.plusMonths(1);
            loadMonth();
        });
        swipeRefreshAttendance.setOnRefreshListener(this::loadMonth);

        loadMonth();
    }

    private void loadMonth() {
        // Cancels the earlier month's request so a slow reply cannot append its days after the
        // lists have been cleared for the newer month; the cancelled call reports through
        // onFailure, which returns early.
        if (monthCall != null) monthCall.cancel();
        txtMonth.setText(month.getYear() + "년 " + month.getMonthValue() + "월");
        days.clear();
        dayAdapter.clear();

        // YearMonth.toString() gives the "yyyy-MM" form, which is what is sent as the month.
        monthCall = api.parentAttendanceMonth(childProfileId, affiliationId, month.toString());
        monthCall.enqueue(new Callback<ParentAttendanceMonthResponse>() {
            @Override
            public void onResponse(Call<ParentAttendanceMonthResponse> call, Response<ParentAttendanceMonthResponse> response) {
                // The spinner is stopped before the checks, so it also stops on an error reply.
                swipeRefreshAttendance.setRefreshing(false);
                ParentAttendanceMonthResponse res = response.body();
                // On any of these the lists stay empty, because they were already cleared before
                // the request.
                if (!response.isSuccessful() || res == null || !res.ok || res.days == null) {
                    Toast.makeText(AttendanceActivity.this, "출결 정보를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
                for (ParentAttendanceMonthResponse.DayItem day : res.days) {
                    days.add(day);
                    // Check-in and check-out times are added only when a check-in exists; a
                    // missing check-out shows as "-", so a child still in class reads "… ~ -".
                    dayAdapter.add(day.date + "  " + statusLabel(day.status)
                            + (day.checkedInAt != null ? "  " + hm(day.checkedInAt) + " ~ " + hm(day.checkedOutAt) : ""));
                }
            }

            @Override
            public void onFailure(Call<ParentAttendanceMonthResponse> call, Throwable t) {
                // A cancelled call was replaced by a newer loadMonth, which will stop the spinner
                // itself, so no toast is shown.
                if (call.isCanceled()) return;
                swipeRefreshAttendance.setRefreshing(false);
                Toast.makeText(AttendanceActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadDay(String date) {
        // The selected-date text also marks the latest tapped date, which the reply is checked
        // against before anything is drawn.
        txtSelectedDate.setText(date);
        txtDayStatus.setText("");
        // The previous day's session rows are removed at once, so they are not left on screen
        // while the new day loads.
        layoutAttendanceSessions.removeAllViews();

        api.parentAttendanceDay(childProfileId, affiliationId, date).enqueue(new Callback<ParentAttendanceDayResponse>() {
            @Override
            public void onResponse(Call<ParentAttendanceDayResponse> call, Response<ParentAttendanceDayResponse> response) {
                ParentAttendanceDayResponse res = response.body();
                if (!response.isSuccessful() || res == null || !res.ok) {
                    Toast.makeText(AttendanceActivity.this, "출결 정보를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!date.equals(txtSelectedDate.getText().toString())) return; // 그사이 다른 날을 눌렀다
                // Text from the server is preferred; the local status label is used only when it
                // is null.
                txtDayStatus.setText(res.displayText != null ? res.displayText : statusLabel(res.status));
                if (res.sessions == null) return;
                for (ParentAttendanceDayResponse.AttendanceSession s : res.sessions) {
                    // Inflated with attachToRoot false so the parent's layout params apply; the
                    // row is then added explicitly.
                    View row = getLayoutInflater().inflate(R.layout.item_attendance_session, layoutAttendanceSessions, false);
                    ((TextView) row.findViewById(R.id.txtLoginTime)).setText("등원 " + hm(s.checkedInAt));
                    ((TextView) row.findViewById(R.id.txtLogoutTime)).setText("하원 " + hm(s.checkedOutAt));
                    ((TextView) row.findViewById(R.id.txtMinutes)).setText(s.studyMinutes != null ? s.studyMinutes + "분" : "");
                    layoutAttendanceSessions.addView(row);
                }
            }

            @Override
            public void onFailure(Call<ParentAttendanceDayResponse> call, Throwable t) {
                Toast.makeText(AttendanceActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Maps server status codes to Korean labels; an unknown code is shown as it came, and null
     * shows nothing.
     */
    private static String statusLabel(String status) {
        if (status == null) return "";
        switch (status) {
            case "present": return "출석";
            case "late": return "지각";
            case "absent": return "결석";
            case "in_class": return "수업 중";
            case "scheduled": return "수업 예정";
            case "none": return "수업 없음";
            default: return status;
        }
    }

    /** "yyyy-MM-dd HH:mm:ss" (or "HH:mm") as HH:mm; "-" when there is none yet. */
    private static String hm(String at) {
        // An empty or null time, for example no check-out yet, shows as "-".
        if (at == null || at.isEmpty()) return "-";
        // For the "yyyy-MM-dd HH:mm:ss" form, characters 11 to 15 are the HH:mm part; a shorter
        // value such as "09:05" is returned as it is.
        return at.length() >= 16 ? at.substring(11, 16) : at;
    }
}
