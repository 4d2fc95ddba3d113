/*
 * Shows the parent's consultation rooms, with search, sorting, opening a room and starting a new
 * room for an academy. loadRooms fetches the list with the current sort value and hands it to the
 * adapter, then reapplies the search text. onResume starts a loop on pollHandler that reloads
 * every 3 seconds, and onPause cancels it. The add button fetches the parent's profile and merges
 * each child's affiliations into one option per tenant in tenantOptions. createRoomForTenant then
 * reuses a room already in the list for that tenant, or asks the server to ensure one and opens
 * the room it returns.
 */
package com.elraren.classcallparent.ui.cctalk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.CCTalkRoom;
import com.elraren.classcallparent.model.CCTalkRoomEnsureResponse;
import com.elraren.classcallparent.model.CCTalkRoomsResponse;
import com.elraren.classcallparent.model.CCTalkTenantOption;
import com.elraren.classcallparent.model.ParentAuthResponse;
import com.elraren.classcallparent.model.ParentChildProfileDto;
import com.elraren.classcallparent.util.SystemInsetsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CCTalkRoomListActivity extends AppCompatActivity {

    private static final String TAG = "CCTalkRoomListActivity";

    public static final String EXTRA_CHILD_PROFILE_ID = "child_profile_id";
    public static final String EXTRA_AFFILIATION_ID   = "affiliation_id";
    public static final String EXTRA_CHILD_NAME       = "child_name";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView tvEmpty;
    private ImageButton btnSearchRoom;
    private ImageButton btnAddRoom;
    private ImageButton btnRoomSettings;
    private EditText etRoomSearch;

    private CCTalkRoomListAdapter adapter;
    private ParentApiService api;

    /**
     * Holds either "latest" or "unread"; showSortDialog sets it, and loadRooms sends it with every
     * request, including polling reloads.
     */
    private String currentSort = "latest";
    /**
     * Rebuilt in place by buildTenantOptions on each add tap, then read by index from the tenant
     * picker, so the picker's row order and this list's order must stay the same.
     */
    private final List<CCTalkTenantOption> tenantOptions = new ArrayList<>();

    // 🔥 자동 새로고침용 Handler
    private final Handler pollHandler = new Handler(Looper.getMainLooper());

    /**
     * Each run reposts itself, so the loop only ends when removeCallbacks takes the pending post
     * off the handler.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            loadRooms();              // 현재 정렬/상태 그대로 갱신
            pollHandler.postDelayed(this, 3000); // 3초 후 다시 실행
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cctalk_room_list);

        SystemInsetsUtil.applySafeArea(this);

        View btnBackRooms = findViewById(R.id.btnBackRooms);
        if (btnBackRooms != null) {
            btnBackRooms.setOnClickListener(v -> finish());
        }

        recyclerView = findViewById(R.id.recyclerRooms);
        progressBar = findViewById(R.id.progressRooms);
        tvEmpty = findViewById(R.id.tvEmptyRooms);
        btnSearchRoom = findViewById(R.id.btnSearchRoom);
        btnAddRoom = findViewById(R.id.btnAddRoom);
        btnRoomSettings = findViewById(R.id.btnRoomSettings);
        etRoomSearch = findViewById(R.id.etRoomSearch);

        api = ApiClient.get(this).create(ParentApiService.class);

        // Row taps open the tapped room through openChatRoom.
        adapter = new CCTalkRoomListAdapter(room -> openChatRoom(room));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        btnAddRoom.setOnClickListener(v -> ensureCCTalkRoom());

        // Hiding the search field also clears its text and the filter, so the full list shows
        // again. Showing it only focuses the field.
        btnSearchRoom.setOnClickListener(v -> {
            if (etRoomSearch.getVisibility() == View.VISIBLE) {
                etRoomSearch.setVisibility(View.GONE);
                etRoomSearch.setText("");
                adapter.filter("");
            } else {
                etRoomSearch.setVisibility(View.VISIBLE);
                etRoomSearch.requestFocus();
            }
        });

        btnRoomSettings.setOnClickListener(v -> showSettingsDialog());

        etRoomSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke, and a null sequence is treated as an empty query.
                adapter.filter(s == null ? "" : s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Starts the first load before onResume. onResume also loads and starts polling.
        loadRooms();
    }

    /**
     * Passes the room's id, title, subtitle and fallback phone as string-keyed extras. The chat
     * screen gets no other room state from here.
     */
    private void openChatRoom(CCTalkRoom room) {
        Intent intent = new Intent(this, CCTalkChatActivity.class);
        intent.putExtra("room_id", room.id);
        intent.putExtra("room_title", room.title);
        intent.putExtra("room_subtitle", room.subtitle);
        intent.putExtra("fallback_phone", room.fallback_phone);
        startActivity(intent);
    }

    /**
     * Spinner stays visible until authMe answers. A failed HTTP status, a missing body, ok ==
     * false or a null childProfiles all give the same toast and stop here.
     */
    private void ensureCCTalkRoom() {
        progressBar.setVisibility(View.VISIBLE);

        api.authMe().enqueue(new Callback<ParentAuthResponse>() {
            @Override
            public void onResponse(Call<ParentAuthResponse> call, Response<ParentAuthResponse> response) {
                progressBar.setVisibility(View.GONE);

                ParentAuthResponse body = response.body();

                if (!response.isSuccessful() || body == null || !body.ok || body.childProfiles == null) {
                    Toast.makeText(CCTalkRoomListActivity.this,
                            "학부모 소속 정보를 불러오지 못했습니다.",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                buildTenantOptions(body);

                if (tenantOptions.isEmpty()) {
                    Toast.makeText(CCTalkRoomListActivity.this,
                            "소속된 학원이 없습니다.",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // With exactly one academy there is nothing to choose, so creation starts at once.
                // With two or more, the user picks one first.
                if (tenantOptions.size() == 1) {
                    createRoomForTenant(tenantOptions.get(0));
                } else {
                    showTenantPickerDialog();
                }
            }

            @Override
            public void onFailure(Call<ParentAuthResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(CCTalkRoomListActivity.this,
                        "학부모 소속 정보를 불러오지 못했습니다.\n" + t.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Merges affiliations by tenant id in a LinkedHashMap, so each tenant appears once, in the
     * order it was first seen. For example, two children both at tenant 7 give one option with two
     * child lines.
     */
    private void buildTenantOptions(ParentAuthResponse body) {
        // Cleared first so that repeated taps on the add button don't pile up options from earlier
        // responses.
        tenantOptions.clear();

        LinkedHashMap<Integer, CCTalkTenantOption> map = new LinkedHashMap<>();

        if (body.childProfiles == null) return;

        for (ParentChildProfileDto child : body.childProfiles) {
            if (child == null || child.affiliations == null) continue;

            for (ParentChildProfileDto.AffiliationDto affiliation : child.affiliations) {
                if (affiliation == null) continue;

                int tenantId = affiliation.tenantId;
                // Zero or negative tenant ids are skipped and never become options.
                if (tenantId <= 0) continue;

                CCTalkTenantOption option = map.get(tenantId);

                if (option == null) {
                    option = new CCTalkTenantOption();
                    option.tenantId = tenantId;
                    // The first affiliation seen for a tenant sets its name: academyName if not
                    // blank, else tenantName, else the generic fallback.
                    option.academyName = firstNonEmpty(
                            affiliation.academyName,
                            affiliation.tenantName,
                            "학원"
                    );
                    map.put(tenantId, option);
                }

                // Builds "name / grade / class". For example, a child with a null name, gradeLabel
                // "3" and no class group gives "자녀 / 3 / 반 정보 없음". The grade part is dropped when
                // both grade fields are blank.
                String childName = nonEmpty(child.name, "자녀");
                String grade = firstNonEmpty(child.gradeLabel, child.grade);
                String classGroup = firstNonEmpty(affiliation.classGroupName, "반 정보 없음");

                StringBuilder line = new StringBuilder();
                line.append(childName);

                if (!TextUtils.isEmpty(grade)) {
                    line.append(" / ").append(grade);
                }

                if (!TextUtils.isEmpty(classGroup)) {
                    line.append(" / ").append(classGroup);
                }

                String lineText = line.toString();

                // Skips a line identical to one the tenant already has, for example when the same
                // child is listed twice under one tenant with the same class.
                if (!option.childLines.contains(lineText)) {
                    option.childLines.add(lineText);
                }
            }
        }

        tenantOptions.addAll(map.values());
    }

    private void showTenantPickerDialog() {
        // Each item is the academy name followed by its child lines on separate lines, built in
        // the same order as tenantOptions so that which maps straight back to an option.
        String[] items = new String[tenantOptions.size()];

        for (int i = 0; i < tenantOptions.size(); i++) {
            CCTalkTenantOption option = tenantOptions.get(i);

            StringBuilder sb = new StringBuilder();
            sb.append(option.academyName);

            if (!option.childLines.isEmpty()) {
                sb.append("\n");
                for (int j = 0; j < option.childLines.size(); j++) {
                    if (j > 0) sb.append("\n");
                    sb.append(option.childLines.get(j));
                }
            }

            items[i] = sb.toString();
        }

        new AlertDialog.Builder(this)
                .setTitle("상담할 학원을 선택해주세요")
                .setItems(items, (dialog, which) -> {
                    CCTalkTenantOption selected = tenantOptions.get(which);
                    createRoomForTenant(selected);
                })
                .setNegativeButton("취소", null)
                .show();
    }

    private void createRoomForTenant(CCTalkTenantOption option) {

        // Checks rooms already loaded before any network call, so a second room for the same
        // tenant is not requested while the list contains one.
        CCTalkRoom exist = findExistingRoomByTenantId(option.tenantId);

        if (exist != null) {
            new AlertDialog.Builder(this)
                    .setTitle("이미 상담방이 있습니다")
                    .setMessage("이미 " + option.academyName + " 원장님과의 상담방이 있습니다.\n그 방으로 이동할까요?")
                    .setPositiveButton("이동", (d, w) -> openChatRoom(exist))
                    .setNegativeButton("취소", null)
                    .show();
            return;
        }

        if (option == null || option.tenantId <= 0) {
            Toast.makeText(this, "학원 정보가 올바르지 않습니다.", Toast.LENGTH_LONG).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        // The request body holds only the tenant id under "tenant_id".
        Map<String, Object> payload = new HashMap<>();
        payload.put("tenant_id", option.tenantId);

        api.ensureCCTalkRoom(payload).enqueue(new Callback<CCTalkRoomEnsureResponse>() {
            @Override
            public void onResponse(Call<CCTalkRoomEnsureResponse> call, Response<CCTalkRoomEnsureResponse> response) {
                progressBar.setVisibility(View.GONE);

                if (!response.isSuccessful()) {

                    String errBody = "";
                    // The error body is read once into errBody and reused for both the 409 check
                    // and the toast. A read failure leaves it empty.
                    try { if (response.errorBody() != null) errBody = response.errorBody().string(); }
                    catch (IOException ignored) {}

                    // A 409 whose body contains "room_left_wait_invite" means the parent left this
                    // tenant's room earlier. A dialog explains that a new invite is needed, and no
                    // toast is shown.
                    if (response.code() == 409 && errBody.contains("room_left_wait_invite")) {
                        new AlertDialog.Builder(CCTalkRoomListActivity.this)
                                .setTitle("재입장 대기")
                                .setMessage("이전 상담방에서 나간 상태입니다.\n원장님이 다시 초대해야 입장할 수 있습니다.")
                                .setPositiveButton("확인", null)
                                .show();
                        return;
                    }

                    String msg = "상담방 생성에 실패했습니다. code=" + response.code();
                    // Other failures show the HTTP code, plus the raw error body when there is
                    // one.
                    if (!errBody.isEmpty()) msg += "\n" + errBody;

                    Toast.makeText(CCTalkRoomListActivity.this, msg, Toast.LENGTH_LONG).show();
                    return;
                }

                CCTalkRoomEnsureResponse body = response.body();

                if (body == null || !body.ok || body.room == null) {
                    Toast.makeText(CCTalkRoomListActivity.this,
                            "상담방 생성 응답이 올바르지 않습니다.",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Toast.makeText(CCTalkRoomListActivity.this,
                        option.academyName + " 원장님 상담방을 열었습니다.",
                        Toast.LENGTH_SHORT).show();

                // Reloads the list so the new room shows and later findExistingRoomByTenantId
                // checks find it, then opens the room from the response right away without waiting
                // for the reload.
                loadRooms();
                openChatRoom(body.room);
            }

            @Override
            public void onFailure(Call<CCTalkRoomEnsureResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(CCTalkRoomListActivity.this,
                        "네트워크 오류\n" + t.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns the first room whose tenant_id matches, or null when the adapter has no list or no
     * match.
     */
    private CCTalkRoom findExistingRoomByTenantId(int tenantId) {
        // Every room counts, also one that the search text hides
        List<CCTalkRoom> rooms = adapter.getAllItems();
        if (rooms == null) return null;

        for (CCTalkRoom room : rooms) {
            if (room != null && room.tenant_id == tenantId) {
                return room;
            }
        }
        return null;
    }

    /**
     * Returns the first argument that is non-null and not only whitespace, as given and not
     * trimmed, and "" when there is none. For example, (null, "  ", "A") gives "A".
     */
    private String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value;
        }
        return "";
    }

    /**
     * Single-value form of firstNonEmpty with a caller-supplied fallback instead of "".
     */
    private String nonEmpty(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private void showSettingsDialog() {
        PopupMenu popup = new PopupMenu(this, btnRoomSettings);
        popup.getMenuInflater().inflate(R.menu.menu_cctalk_room_settings, popup.getMenu());

        popup.setOnMenuItemClickListener((MenuItem item) -> {
            int id = item.getItemId();

            // The manage screen gets the current sort under the "sort" extra.
            if (id == R.id.menu_manage_rooms) {
                Intent intent = new Intent(this, CCTalkManageRoomsActivity.class);
                intent.putExtra("sort", currentSort);
                startActivity(intent);
                return true;
            }

            if (id == R.id.menu_sort_rooms) {
                showSortDialog();
                return true;
            }

            // Returning false leaves any other menu item unhandled by this listener.
            return false;
        });

        popup.show();
    }

    private void showSortDialog() {
        String[] items = {
                "최신순",
                "안 읽은 순"
        };

        // Index 1 is "unread" and index 0 is "latest". Any other value of currentSort shows
        // "latest" as checked.
        int checked = "unread".equals(currentSort) ? 1 : 0;

        new AlertDialog.Builder(this)
                .setTitle("정렬")
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    // Picking a choice closes the dialog and reloads at once with the new sort,
                    // without waiting for the next poll.
                    currentSort = (which == 1) ? "unread" : "latest";
                    dialog.dismiss();
                    loadRooms();
                })
                .setNegativeButton("닫기", null)
                .show();
    }

    private void loadRooms() {
        // Runs on every poll as well, so the spinner shows every 3 seconds. Hiding tvEmpty here
        // clears any earlier error text until the response comes in.
        progressBar.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);

        api.getRooms("cctalk/rooms", currentSort, 1).enqueue(new Callback<CCTalkRoomsResponse>() {
            @Override
            public void onResponse(Call<CCTalkRoomsResponse> call, Response<CCTalkRoomsResponse> response) {
                progressBar.setVisibility(View.GONE);

                Log.d(TAG, "onResponse code=" + response.code());

                // For a failed status the code and any error body go into tvEmpty, and the adapter
                // keeps the rooms it already had.
                if (!response.isSuccessful()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("CCTalk 목록을 불러오지 못했습니다. code=").append(response.code());

                    try {
                        if (response.errorBody() != null) {
                            String err = response.errorBody().string();
                            Log.e(TAG, "errorBody=" + err);
                            sb.append("\n").append(err);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "errorBody read fail", e);
                    }

                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText(sb.toString());
                    return;
                }

                CCTalkRoomsResponse body = response.body();

                if (body == null) {
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("응답 본문이 비어 있습니다.");
                    return;
                }

                // The server can answer with HTTP success and ok == false. Its error text, or
                // "unknown", is shown in the same view.
                if (!body.ok) {
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("API 오류: " + (body.error == null ? "unknown" : body.error));
                    return;
                }

                adapter.submitList(body.rooms);
                // Reapplies the current search text so that a refresh or poll keeps the user's
                // filter.
                adapter.filter(etRoomSearch.getText().toString());

                // The empty message depends only on the server list. If the search hides every
                // room while rooms exist, tvEmpty stays hidden.
                if (body.rooms == null || body.rooms.isEmpty()) {
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("현재 참여 중인 상담방이 없습니다.");
                } else {
                    tvEmpty.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<CCTalkRoomsResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Log.e(TAG, "onFailure", t);
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText("네트워크 오류로 불러오지 못했습니다.\n" + t.getMessage());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadRooms();

        // Removing any pending post first keeps a single loop running when onResume runs again.
        // The first poll comes 3 seconds after the load on the line above.
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.postDelayed(pollRunnable, 3000);
    }

    @Override
    protected void onPause() {
        // Stops polling while the screen is not in front. onResume starts it again.
        pollHandler.removeCallbacks(pollRunnable);
        super.onPause();
    }
}
