/*
 * Lets the user pick several chat rooms from a list and then either mark them all read or leave
 * them. loadRooms fetches the list in the sort order taken from the launching intent and hands it
 * to the adapter. The adapter owns the selection and reports its size back, so the two bulk
 * buttons are enabled only while something is selected. Each bulk action enqueues one request per
 * selected room, and a shared SimpleCallback waits for all of them before showing a result toast
 * and reloading the list, which in turn clears the selection.
 */
package com.elraren.classcallparent.ui.cctalk;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.CCTalkRoom;
import com.elraren.classcallparent.model.CCTalkRoomsResponse;
import com.elraren.classcallparent.util.SystemInsetsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CCTalkManageRoomsActivity extends AppCompatActivity {

    private ParentApiService api;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextView tvClearSelection;
    private Button btnReadAllSelected;
    private Button btnLeaveSelected;

    private CCTalkManageRoomsAdapter adapter;
    /**
     * The sort key is sent with every list request; the intent extra overrides it, and a missing
     * or blank extra keeps latest.
     */
    private String currentSort = "latest";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cctalk_manage_rooms);
        SystemInsetsUtil.applySafeArea(this);

        recyclerView = findViewById(R.id.recyclerManageRooms);
        progressBar = findViewById(R.id.progressManageRooms);
        tvClearSelection = findViewById(R.id.tvClearSelection);
        btnReadAllSelected = findViewById(R.id.btnReadAllSelected);
        btnLeaveSelected = findViewById(R.id.btnLeaveSelected);

        currentSort = getIntent().getStringExtra("sort");
        if (currentSort == null || currentSort.trim().isEmpty()) {
            currentSort = "latest";
        }

        api = ApiClient.get(this).create(ParentApiService.class);

        // Runs on every selection change, including the clearing done by submitList, so both
        // buttons and the leave button's red or grey text follow the count.
        adapter = new CCTalkManageRoomsAdapter(selectedCount -> {
            boolean enabled = selectedCount > 0;
            btnReadAllSelected.setEnabled(enabled);
            btnLeaveSelected.setEnabled(enabled);
            btnLeaveSelected.setTextColor(getColor(enabled ? android.R.color.holo_red_dark : android.R.color.darker_gray));
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnBackManage).setOnClickListener(v -> finish());
        tvClearSelection.setOnClickListener(v -> adapter.clearSelection());

        btnReadAllSelected.setOnClickListener(v -> {
            List<CCTalkRoom> selected = adapter.getSelectedRooms();
            // An empty selection must return here, because a SimpleCallback created with zero
            // pending would never reach zero and so would never report.
            if (selected.isEmpty()) {
                return;
            }

            // One request is enqueued per room. The toast and the reload wait until every request
            // has answered, and the toast tells whether any of them failed.
            SimpleCallback callback = new SimpleCallback(selected.size(), allOk -> {
                Toast.makeText(this, allOk ? "선택한 채팅방을 모두 읽음 처리했습니다." : "읽음 처리 중 일부 실패했습니다.",
                        Toast.LENGTH_SHORT).show();
                loadRooms();
            });
            for (CCTalkRoom room : selected) {
                // The room id is put into the relative path of each request.
                api.markRoomReadAll(
                        "cctalk/rooms/" + room.id + "/read-all",
                        1,
                        new HashMap<String, Object>()
                ).enqueue(callback);
            }
        });

        btnLeaveSelected.setOnClickListener(v -> {
            List<CCTalkRoom> selected = adapter.getSelectedRooms();
            if (selected.isEmpty()) {
                return;
            }

            new AlertDialog.Builder(this)
                    .setTitle("채팅방 나가기")
                    .setMessage("선택한 채팅방에서 나가시겠습니까?\n나간 뒤에는 상대방이 다시 초대해야 입장할 수 있습니다.")
                    .setPositiveButton("나가기", (dialog, which) -> {
                        // Uses the selection captured when the button was pressed, not when the
                        // dialog is confirmed. The toast and the reload wait for every answer.
                        SimpleCallback callback = new SimpleCallback(selected.size(), allOk -> {
                            Toast.makeText(this, allOk ? "선택한 채팅방에서 나갔습니다." : "일부 채팅방에서 나가지 못했습니다.",
                                    Toast.LENGTH_SHORT).show();
                            loadRooms();
                        });
                        for (CCTalkRoom room : selected) {
                            api.leaveRoom(
                                    "cctalk/rooms/" + room.id + "/leave",
                                    1,
                                    new HashMap<String, Object>()
                            ).enqueue(callback);
                        }
                    })
                    .setNegativeButton("취소", null)
                    .show();
        });

        // The buttons start disabled until the first selection callback arrives.
        btnReadAllSelected.setEnabled(false);
        btnLeaveSelected.setEnabled(false);

        loadRooms();
    }

    private void loadRooms() {
        progressBar.setVisibility(View.VISIBLE);
        // Shows the spinner until an answer arrives. An unsuccessful answer, an empty body or ok
        // set to false hides the spinner and leaves the current list as it is, with no toast; only
        // a network failure shows a toast.
        api.getRooms("cctalk/rooms", currentSort, 1).enqueue(new Callback<CCTalkRoomsResponse>() {
            @Override
            public void onResponse(Call<CCTalkRoomsResponse> call, Response<CCTalkRoomsResponse> response) {
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    // submitList also clears the selection, so after a bulk action the buttons
                    // turn off again.
                    adapter.submitList(response.body().rooms);
                }
            }

            @Override
            public void onFailure(Call<CCTalkRoomsResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(CCTalkManageRoomsActivity.this, "목록을 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shared by the requests of one bulk action: once the last of them has answered, hands on
     * whether all of them succeeded.
     */
    private static class SimpleCallback implements Callback<Map<String, Object>> {
        /**
         * Counts down from the number of requests; allOk starts true and stays false once any
         * answer fails or is unsuccessful.
         */
        private int pending;
        private boolean allOk = true;
        private final Consumer<Boolean> done;

        SimpleCallback(int pending, Consumer<Boolean> done) {
            this.pending = pending;
            this.done = done;
        }

        @Override
        public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
            answered(response.isSuccessful());
        }

        @Override
        public void onFailure(Call<Map<String, Object>> call, Throwable t) {
            answered(false);
        }

        /**
         * Example with three rooms where the second fails: pending goes 3, 2, 1, 0, and allOk
         * becomes false at the second answer, so done receives false once, after the third answer.
         */
        private void answered(boolean ok) {
            allOk &= ok;
            if (--pending == 0) done.accept(allOk);
        }
    }
}
