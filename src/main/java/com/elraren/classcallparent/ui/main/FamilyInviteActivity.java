/*
 * Links extra family members to a parent account through six-digit invite codes, using one server
 * path with an action string per request: status, create, cancel or accept. Each status load runs
 * asynchronously, and renderStatus fills the summary, the member list, the create-button state and
 * the pending-invite cards it builds at run time. Create, cancel and accept each end by reloading
 * status, so the screen follows the server rather than local state. A newly created code is kept
 * in lastInviteCode, which sharing reads to build a Kakao template or, when that path fails, a
 * plain-text share. A code arriving by deep link or intent extra is prefilled into the accept
 * field, both at creation and on each new intent.
 */
package com.elraren.classcallparent.ui.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.kakao.sdk.share.ShareClient;
import com.kakao.sdk.share.WebSharerClient;
import com.kakao.sdk.template.model.Link;
import com.kakao.sdk.template.model.TextTemplate;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.FamilyInviteResponse;
import com.elraren.classcallparent.util.SystemInsetsUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FamilyInviteActivity extends AppCompatActivity {

    /**
     * Every request passes this same path, and its second argument selects the server action.
     */
    private static final String API_PATH = "parent/family_invite";

    private ParentApiService api;
    private TextView txtFamilyStatus;
    private TextView txtFamilyMembers;
    private TextView txtInviteCode;
    private LinearLayout layoutPendingFamilyInvites;
    private EditText etFamilyInviteCode;
    private EditText etFamilyDisplayName;
    private EditText etFamilyPhone;
    private EditText etFamilyEmail;
    private Spinner spFamilyRelationship;
    private Button btnCreateFamilyInvite;
    private Button btnAcceptFamilyInvite;
    private Button btnShareFamilyInvite;

    /**
     * Holds the code from the last successful create. It starts empty, so sharing needs a create
     * in this activity instance first.
     */
    private String lastInviteCode = "";

    /**
     * Spinner text, where position 0 is a prompt. Each position maps to the same index in
     * relationshipValues, so both arrays must keep the same length and order.
     */
    private final String[] relationshipLabels = new String[]{
            "가족관계 선택",
            "아빠",
            "엄마",
            "할아버지",
            "할머니",
            "보호자",
            "삼촌/외삼촌",
            "이모/고모",
            "기타"
    };

    // Parallel to relationshipLabels; index 0 means "nothing selected"
    private final String[] relationshipValues = new String[]{
            "",
            "father",
            "mother",
            "grandfather",
            "grandmother",
            "guardian",
            "uncle",
            "aunt",
            "other"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_invite);
        SystemInsetsUtil.applySafeArea(this);

        // Created before any listener or status load can run, since every network method uses it.
        api = ApiClient.get(this).create(ParentApiService.class);

        findViewById(R.id.btnBackFamilyInvite).setOnClickListener(v -> finish());

        txtFamilyStatus = findViewById(R.id.txtFamilyStatus);
        txtFamilyMembers = findViewById(R.id.txtFamilyMembers);
        txtInviteCode = findViewById(R.id.txtInviteCode);
        layoutPendingFamilyInvites = findViewById(R.id.layoutPendingFamilyInvites);
        etFamilyInviteCode = findViewById(R.id.etFamilyInviteCode);
        etFamilyDisplayName = findViewById(R.id.etFamilyDisplayName);
        etFamilyPhone = findViewById(R.id.etFamilyPhone);
        etFamilyEmail = findViewById(R.id.etFamilyEmail);
        spFamilyRelationship = findViewById(R.id.spFamilyRelationship);
        btnCreateFamilyInvite = findViewById(R.id.btnCreateFamilyInvite);
        btnAcceptFamilyInvite = findViewById(R.id.btnAcceptFamilyInvite);
        btnShareFamilyInvite = findViewById(R.id.btnShareFamilyInvite);

        // The adapter must be set before selectedRelationshipValue reads a position.
        setupRelationshipSpinner();

        btnCreateFamilyInvite.setOnClickListener(v -> createInvite());
        btnAcceptFamilyInvite.setOnClickListener(v -> acceptInvite());
        // The share button starts hidden and is shown only after createInvite receives a non-blank
        // code.
        if (btnShareFamilyInvite != null) {
            btnShareFamilyInvite.setOnClickListener(v -> shareFamilyInviteCode());
            btnShareFamilyInvite.setVisibility(View.GONE);
        }

        // Prefill needs etFamilyInviteCode already bound. Status is reloaded again in onResume, so
        // coming back from a share or another screen refreshes it.
        prefillInviteCodeFromIntent();
        loadStatus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because prefillInviteCodeFromIntent reads getIntent(). Without it, a
        // deep link delivered to a running instance would still prefill from the old intent.
        setIntent(intent);
        prefillInviteCodeFromIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadStatus();
    }

    private void setupRelationshipSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                relationshipLabels
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFamilyRelationship.setAdapter(adapter);
    }

    /**
     * Turns the spinner position into the server value. A missing spinner, no selection (-1) or an
     * out-of-range index all give empty, which acceptInvite treats as not chosen. For example,
     * position 2 returns mother.
     */
    private String selectedRelationshipValue() {
        int position = spFamilyRelationship == null ? 0 : spFamilyRelationship.getSelectedItemPosition();
        if (position < 0 || position >= relationshipValues.length) {
            return "";
        }
        return relationshipValues[position];
    }

    private void loadStatus() {
        // Retrofit on Android delivers enqueue callbacks on the main thread, so the views are
        // updated directly.
        api.getFamilyInviteStatus(API_PATH, "status").enqueue(new Callback<FamilyInviteResponse>() {
            @Override
            public void onResponse(Call<FamilyInviteResponse> call, Response<FamilyInviteResponse> response) {
                FamilyInviteResponse body = response.body();
                // A reply with ok false is handled like an HTTP error. In either case invite
                // creation is disabled and dimmed until a later successful status load re-enables
                // it.
                if (!response.isSuccessful() || body == null || !body.ok) {
                    txtFamilyStatus.setText("가족 정보를 불러오지 못했습니다.");
                    btnCreateFamilyInvite.setEnabled(false);
                    btnCreateFamilyInvite.setAlpha(0.4f);
                    return;
                }

                renderStatus(body);
            }

            @Override
            public void onFailure(Call<FamilyInviteResponse> call, Throwable t) {
                txtFamilyStatus.setText("가족 정보를 불러오지 못했습니다.");
                btnCreateFamilyInvite.setEnabled(false);
                btnCreateFamilyInvite.setAlpha(0.4f);
            }
        });
    }

    private void renderStatus(FamilyInviteResponse body) {
        // A non-positive limit falls back to 2, and negative counts clamp to 0. For example, limit
        // 0, active -1 and pending 3 show 0명, 3개 and 최대 2명.
        int limit = body.limit_extra_members > 0 ? body.limit_extra_members : 2;
        int activeExtra = Math.max(0, body.active_extra_members);
        int pending = Math.max(0, body.pending_invites);

        // Matching ignores case. Any other role, including null, shows as not connected.
        String roleLabel = "owner".equalsIgnoreCase(body.my_role) ? "가족 대표" :
                "member".equalsIgnoreCase(body.my_role) ? "가족 구성원" :
                        "가족 미연결";

        txtFamilyStatus.setText(roleLabel
                + "\n연결된 추가 가족 " + activeExtra + "명"
                + " / 대기 중 초대 " + pending + "개"
                + " / 최대 " + limit + "명");

        // The server decides whether a new invite is allowed. This line is the only place that
        // turns the button back on after createInvite or a failed load disabled it.
        btnCreateFamilyInvite.setEnabled(body.can_create_invite);
        btnCreateFamilyInvite.setAlpha(body.can_create_invite ? 1.0f : 0.4f);

        StringBuilder sb = new StringBuilder();
        // With no members the builder stays empty, and the text view is cleared.
        if (body.members != null && !body.members.isEmpty()) {
            sb.append("가족 구성원\n");
            for (FamilyInviteResponse.Member member : body.members) {
                String role = "owner".equalsIgnoreCase(member.role) ? "대표" : "가족";
                String relationship = !TextUtils.isEmpty(member.relationship_label) ? member.relationship_label : "";
                // The display name wins over the account name, then a placeholder. The member's
                // own phone wins over parent_phone, and when both are blank the phone separator is
                // skipped.
                String name = firstNonEmpty(member.display_name, member.name, "이름 없음");
                String phone = firstNonEmpty(member.phone, member.parent_phone, "");
                sb.append("• ").append(role);
                if (!TextUtils.isEmpty(relationship)) sb.append(" · ").append(relationship);
                sb.append(" · ").append(name);
                if (!TextUtils.isEmpty(phone)) sb.append(" · ").append(phone);
                sb.append("\n");
            }
        }
        // trim drops the newline left after the last entry.
        txtFamilyMembers.setText(sb.toString().trim());

        renderPendingInvites(body);
    }

    /**
     * Rebuilds every card from scratch on each status load. removeAllViews runs before the empty
     * check, so the old cards vanish when the list becomes empty.
     */
    private void renderPendingInvites(FamilyInviteResponse body) {
        if (layoutPendingFamilyInvites == null) return;
        layoutPendingFamilyInvites.removeAllViews();

        if (body == null || body.invites == null || body.invites.isEmpty()) {
            return;
        }

        TextView title = new TextView(this);
        title.setText("대기 중 초대");
        title.setTextColor(Color.parseColor("#111827"));
        title.setTextSize(14);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setPadding(0, dp(4), 0, dp(8));
        layoutPendingFamilyInvites.addView(title);

        // Only the family owner may cancel pending invites
        boolean isOwner = "owner".equalsIgnoreCase(body.my_role);
        for (FamilyInviteResponse.Invite invite : body.invites) {
            // Null list entries are skipped instead of rendered.
            if (invite == null) continue;

            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(12), dp(10), dp(12), dp(10));
            card.setBackgroundColor(Color.parseColor("#F9FAFB"));

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.setMargins(0, 0, 0, dp(10));
            card.setLayoutParams(cardParams);

            TextView info = new TextView(this);
            info.setTextColor(Color.parseColor("#374151"));
            info.setTextSize(13);
            String rel = firstNonEmpty(invite.intended_relationship_label, "");
            String memo = firstNonEmpty(invite.invite_memo, "");
            String expiresAt = firstNonEmpty(invite.expires_at, "");
            StringBuilder text = new StringBuilder();
            // Only the last four digits are shown, with ---- when the server omits them.
            // Relationship, memo and expiry are appended only when non-blank.
            text.append("• 코드 끝자리 ").append(firstNonEmpty(invite.code_last4, "----"));
            if (!TextUtils.isEmpty(rel)) text.append(" · ").append(rel);
            if (!TextUtils.isEmpty(memo)) text.append(" · ").append(memo);
            if (!TextUtils.isEmpty(expiresAt)) text.append("\n  만료 ").append(expiresAt);
            info.setText(text.toString());
            card.addView(info);

            // Buttons appear only for owners and only for invites with a positive id, which
            // cancelling needs; other users see read-only cards.
            if (isOwner && invite.id > 0) {
                LinearLayout actions = new LinearLayout(this);
                actions.setOrientation(LinearLayout.HORIZONTAL);
                actions.setPadding(0, dp(10), 0, 0);

                Button cancel = new Button(this);
                cancel.setText("취소");
                cancel.setAllCaps(false);
                cancel.setTextSize(12);
                // Each listener captures its own loop invite, so each card cancels its own id.
                cancel.setOnClickListener(v -> confirmCancelInvite(invite.id, false));
                // Width 0 with weight 1 on both buttons splits the row evenly, and the second
                // button's 8dp left margin forms the gap.
                LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                        0,
                        dp(42),
                        1.0f
                );
                actions.addView(cancel, cancelParams);

                Button cancelAndCreate = new Button(this);
                cancelAndCreate.setText("취소 후 새 코드");
                cancelAndCreate.setAllCaps(false);
                cancelAndCreate.setTextSize(12);
                cancelAndCreate.setOnClickListener(v -> confirmCancelInvite(invite.id, true));
                LinearLayout.LayoutParams createParams = new LinearLayout.LayoutParams(
                        0,
                        dp(42),
                        1.0f
                );
                createParams.setMargins(dp(8), 0, 0, 0);
                actions.addView(cancelAndCreate, createParams);

                card.addView(actions);
            }

            layoutPendingFamilyInvites.addView(card);
        }
    }

    /**
     * Asks before cancelling. The positive button passes the same id and flag to cancelInvite, and
     * the negative button only closes the dialog.
     */
    private void confirmCancelInvite(long inviteId, boolean createAfterCancel) {
        if (inviteId <= 0) return;

        String message = createAfterCancel
                ? "기존 대기 초대를 취소하고 새 초대코드를 만들까요?"
                : "이 대기 중 초대를 취소할까요?";

        new AlertDialog.Builder(this)
                .setTitle("초대 취소")
                .setMessage(message)
                .setNegativeButton("아니요", null)
                .setPositiveButton("확인", (dialog, which) -> cancelInvite(inviteId, createAfterCancel))
                .show();
    }

    /**
     * Sends the id as invite_id. Every outcome either reloads status or, after a successful cancel
     * with createAfterCancel, runs createInvite, whose callbacks reload it.
     */
    private void cancelInvite(long inviteId, boolean createAfterCancel) {
        if (inviteId <= 0) return;

        Map<String, Object> body = new HashMap<>();
        body.put("invite_id", inviteId);

        api.cancelFamilyInvite(API_PATH, "cancel", body).enqueue(new Callback<FamilyInviteResponse>() {
            @Override
            public void onResponse(Call<FamilyInviteResponse> call, Response<FamilyInviteResponse> response) {
                FamilyInviteResponse res = response.body();
                if (!response.isSuccessful() || res == null || !res.ok) {
                    // Prefers the server's message when it is non-blank, otherwise shows a generic
                    // failure text.
                    String message = res != null && !TextUtils.isEmpty(res.message)
                            ? res.message
                            : "초대 취소에 실패했습니다.";
                    Toast.makeText(FamilyInviteActivity.this, message, Toast.LENGTH_SHORT).show();
                    loadStatus();
                    return;
                }

                Toast.makeText(FamilyInviteActivity.this, "초대가 취소되었습니다.", Toast.LENGTH_SHORT).show();
                // Chaining create only after the cancel succeeds keeps the old pending invite
                // counted until the server has removed it.
                if (createAfterCancel) {
                    createInvite();
                } else {
                    loadStatus();
                }
            }

            @Override
            public void onFailure(Call<FamilyInviteResponse> call, Throwable t) {
                Toast.makeText(FamilyInviteActivity.this, "네트워크 오류입니다.", Toast.LENGTH_SHORT).show();
                loadStatus();
            }
        });
    }

    /**
     * Disabled at once so repeat taps cannot send duplicate creates. It is re-enabled only through
     * renderStatus, which the loadStatus call in each callback branch reaches when the status load
     * succeeds.
     */
    private void createInvite() {
        btnCreateFamilyInvite.setEnabled(false);

        Map<String, Object> body = new HashMap<>();
        // Every invite is created with the same fixed memo.
        body.put("invite_memo", "가족초대");

        api.createFamilyInvite(API_PATH, "create", body).enqueue(new Callback<FamilyInviteResponse>() {
            @Override
            public void onResponse(Call<FamilyInviteResponse> call, Response<FamilyInviteResponse> response) {
                FamilyInviteResponse res = response.body();
                if (!response.isSuccessful() || res == null || !res.ok) {
                    String message = res != null && !TextUtils.isEmpty(res.message)
                            ? res.message
                            : "초대코드 생성에 실패했습니다.";
                    Toast.makeText(FamilyInviteActivity.this, message, Toast.LENGTH_SHORT).show();
                    loadStatus();
                    return;
                }

                // The code is stored before status reloads so the share button can use it. A blank
                // code keeps that button hidden.
                lastInviteCode = firstNonEmpty(res.code, "");
                txtInviteCode.setText(lastInviteCode);
                if (btnShareFamilyInvite != null) {
                    btnShareFamilyInvite.setVisibility(TextUtils.isEmpty(lastInviteCode) ? View.GONE : View.VISIBLE);
                }
                Toast.makeText(FamilyInviteActivity.this, "초대코드가 생성되었습니다.", Toast.LENGTH_SHORT).show();
                loadStatus();
            }

            @Override
            public void onFailure(Call<FamilyInviteResponse> call, Throwable t) {
                Toast.makeText(FamilyInviteActivity.this, "네트워크 오류입니다.", Toast.LENGTH_SHORT).show();
                loadStatus();
            }
        });
    }

    /**
     * Validates locally before any request. The code and phone keep digits only, while the name
     * and email are trimmed. For example, 123-456 becomes 123456 and passes the length check.
     */
    private void acceptInvite() {
        String code = etFamilyInviteCode.getText() == null
                ? ""
                : etFamilyInviteCode.getText().toString().replaceAll("\\D+", "");
        String relationship = selectedRelationshipValue();
        String name = etFamilyDisplayName.getText() == null
                ? ""
                : etFamilyDisplayName.getText().toString().trim();
        String phone = etFamilyPhone.getText() == null
                ? ""
                : etFamilyPhone.getText().toString().replaceAll("\\D+", "");
        // Email is optional and is sent even when empty.
        String email = etFamilyEmail.getText() == null
                ? ""
                : etFamilyEmail.getText().toString().trim();

        // Checks run in order and stop at the first failure, so only one toast shows.
        if (code.length() != 6) {
            Toast.makeText(this, "6자리 초대코드를 입력해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(relationship)) {
            Toast.makeText(this, "가족관계를 선택해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "이름을 입력해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Ten or more digits pass. For example, 010-1234-567 strips to 10 digits.
        if (phone.length() < 10) {
            Toast.makeText(this, "휴대폰 번호를 입력해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        body.put("relationship", relationship);
        body.put("display_name", name);
        body.put("phone", phone);
        body.put("email", email);

        // Disabled only after validation, so a rejected form stays usable. Both callbacks
        // re-enable it first.
        btnAcceptFamilyInvite.setEnabled(false);

        api.acceptFamilyInvite(API_PATH, "accept", body).enqueue(new Callback<FamilyInviteResponse>() {
            @Override
            public void onResponse(Call<FamilyInviteResponse> call, Response<FamilyInviteResponse> response) {
                btnAcceptFamilyInvite.setEnabled(true);
                FamilyInviteResponse res = response.body();
                if (!response.isSuccessful() || res == null || !res.ok) {
                    String message = res != null && !TextUtils.isEmpty(res.message)
                            ? res.message
                            : "초대 수락에 실패했습니다.";
                    Toast.makeText(FamilyInviteActivity.this, message, Toast.LENGTH_SHORT).show();
                    // Unlike create and cancel, a failed accept keeps the form filled and does not
                    // reload status.
                    return;
                }

                Toast.makeText(FamilyInviteActivity.this, "가족 연결이 완료되었습니다.", Toast.LENGTH_SHORT).show();
                // On success the inputs clear and the spinner returns to the prompt at 0, so the
                // same form cannot be resent unchanged.
                etFamilyInviteCode.setText("");
                etFamilyDisplayName.setText("");
                etFamilyPhone.setText("");
                etFamilyEmail.setText("");
                spFamilyRelationship.setSelection(0);
                loadStatus();
            }

            @Override
            public void onFailure(Call<FamilyInviteResponse> call, Throwable t) {
                btnAcceptFamilyInvite.setEnabled(true);
                Toast.makeText(FamilyInviteActivity.this, "네트워크 오류입니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns the first argument that is neither null nor blank, trimmed, or empty when there is
     * none. Callers pass a literal last as the default. For example, (null, "  ", "x") returns x.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    /**
     * Converts dp to pixels using the display density, rounded. For example, 12 at density 2.75
     * gives 33.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // Takes the code from a deep link query parameter, falling back to an intent extra
    private void prefillInviteCodeFromIntent() {
        Intent intent = getIntent();
        if (intent == null) return;

        Uri data = intent.getData();
        String code = "";

        if (data != null) {
            // getQueryParameter gives null when the parameter is absent. isEmpty treats null as
            // empty, so the extra is tried next.
            code = data.getQueryParameter("code");
        }
        if (TextUtils.isEmpty(code)) {
            code = intent.getStringExtra("code");
        }
        // Strips everything but digits, so a shared text such as 123 456 still yields 123456.
        if (code != null) {
            code = code.replaceAll("\\D+", "");
        } else {
            code = "";
        }

        // Any result that is not exactly six digits leaves the field as it was.
        if (code.length() == 6 && etFamilyInviteCode != null) {
            etFamilyInviteCode.setText(code);
        }
    }

    /**
     * Strips non-digits and URL-encodes the rest before appending it as the code parameter. A null
     * code yields an empty parameter.
     */
    private String buildInviteLandingUrl(String code) {
        String cleanCode = code == null ? "" : code.replaceAll("\\D+", "");
        return "https://family-app.example/service/parent/invite.php?code="
                + Uri.encode(cleanCode);
    }

    /**
     * Same cleaning as the landing URL, but it targets the download page.
     */
    private String buildInviteDownloadUrl(String code) {
        String cleanCode = code == null ? "" : code.replaceAll("\\D+", "");
        return "https://family-app.example/service/parent/download.php?code="
                + Uri.encode(cleanCode);
    }

    /**
     * The main link and the first button both point to the landing page, and the second button
     * points to the download page. Each Link gets the same URL for its first two arguments and
     * null for the rest.
     */
    private TextTemplate buildKakaoInviteTemplate(String code) {
        String cleanCode = code == null ? "" : code.replaceAll("\\D+", "");
        String inviteUrl = buildInviteLandingUrl(cleanCode);
        String downloadUrl = buildInviteDownloadUrl(cleanCode);

        Link mainLink = new Link(inviteUrl, inviteUrl, null, null);

        List<com.kakao.sdk.template.model.Button> buttons = Arrays.asList(
                new com.kakao.sdk.template.model.Button(
                        "초대 수락 안내 열기",
                        new Link(inviteUrl, inviteUrl, null, null)
                ),
                new com.kakao.sdk.template.model.Button(
                        "앱 설치 안내 보기",
                        new Link(downloadUrl, downloadUrl, null, null)
                )
        );

        // The visible body repeats the code in digits only, matching the links.
        String text = "ClassCall 가족초대가 도착했어요.\n"
                + "초대코드: " + cleanCode + "\n"
                + "링크를 열고 앱에서 가족관계와 본인 정보를 입력해 주세요.";

        return new TextTemplate(text, mainLink, buttons, null);
    }

    // Shares via KakaoTalk if installed, otherwise via the Kakao web sharer; plain share on any error
    private void shareFamilyInviteCode() {
        // Only a six-digit code is shared. Anything else, including the empty value before any
        // create, stops with a prompt to create one first.
        String code = lastInviteCode == null
                ? ""
                : lastInviteCode.replaceAll("\\D+", "");

        if (code.length() != 6) {
            Toast.makeText(this, "먼저 초대코드를 만들어 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        TextTemplate template = buildKakaoInviteTemplate(code);

        try {
            // When app sharing is available, shareDefault answers asynchronously, and its callback
            // switches to the plain share on any problem. The return stops the web-sharer path
            // from also running.
            if (ShareClient.getInstance().isKakaoTalkSharingAvailable(this)) {
                ShareClient.getInstance().shareDefault(
                        this,
                        template,
                        null,
                        null,
                        null,
                        (sharingResult, error) -> {
                            if (error != null) {
                                Log.e("FamilyInvite", "kakao share error", error);
                                Toast.makeText(
                                        this,
                                        "카카오톡 공유에 실패했습니다. 일반 공유로 전환합니다.",
                                        Toast.LENGTH_SHORT
                                ).show();
                                shareFamilyInviteCodeFallback(code);
                                // The callback is a Kotlin lambda, so every path must return
                                // Unit.INSTANCE.
                                return Unit.INSTANCE;
                            }

                            // The result carries an intent that has to be started here to open the
                            // chat picker. A null result, or a failure to start it, also falls
                            // back.
                            if (sharingResult != null) {
                                try {
                                    startActivity(sharingResult.getIntent());
                                } catch (Exception e) {
                                    Log.e("FamilyInvite", "start kakao intent failed", e);
                                    shareFamilyInviteCodeFallback(code);
                                }
                            } else {
                                Log.w("FamilyInvite", "sharingResult is null");
                                shareFamilyInviteCodeFallback(code);
                            }

                            return Unit.INSTANCE;
                        }
                );
                return;
            }

            // Without the app, the template becomes a web sharer URL opened with ACTION_VIEW. Any
            // exception thrown inside this try block ends in the plain share.
            Uri webUrl = WebSharerClient.getInstance().makeDefaultUrl(template);
            startActivity(new Intent(Intent.ACTION_VIEW, webUrl));
        } catch (Exception e) {
            Log.e("FamilyInvite", "shareFamilyInviteCode failed", e);
            shareFamilyInviteCodeFallback(code);
        }
    }

    // Plain text share, targeting KakaoTalk first and falling back to the system chooser
    private void shareFamilyInviteCodeFallback(String code) {
        // Validates the code again because three different failure paths call this method.
        String cleanCode = code == null
                ? ""
                : code.replaceAll("\\D+", "");

        if (cleanCode.length() != 6) {
            Toast.makeText(this, "공유할 초대코드가 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        String inviteUrl = buildInviteLandingUrl(cleanCode);
        // With no template in use, the landing URL travels inside the plain text.
        String shareText =
                "ClassCall 가족초대가 도착했어요.\n\n"
                        + "초대코드: " + cleanCode + "\n\n"
                        + "아래 링크에서 앱을 설치하거나 열고,\n"
                        + "가족초대 화면에서 초대코드를 입력해 주세요.\n\n"
                        + inviteUrl
                        + "\n\n※ 초대코드는 생성 후 7일 동안 사용할 수 있어요.";

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TITLE, "ClassCall 가족초대");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        // A copy of the share intent is pinned to the KakaoTalk package. If no activity handles
        // it, startActivity throws ActivityNotFoundException and the unpinned original goes
        // through the system chooser.
        Intent kakaoIntent = new Intent(shareIntent);
        kakaoIntent.setPackage("com.kakao.talk");

        try {
            startActivity(kakaoIntent);
            return;
        } catch (ActivityNotFoundException e) {
            startActivity(Intent.createChooser(shareIntent, "가족초대 공유"));
        } catch (Exception e) {
            startActivity(Intent.createChooser(shareIntent, "가족초대 공유"));
        }
    }
}
