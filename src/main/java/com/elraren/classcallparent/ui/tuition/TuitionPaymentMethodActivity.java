/*
 * Manages the parent's saved tuition payment card. On start it fetches the card status from the
 * server and fills the status, card and auto-charge text views, with the button switched between
 * register and change. Pressing the button asks for confirmation, then asks the server to start
 * registration, keeps that reply in pendingStart and opens PortOneWebViewActivity with the store,
 * channel and customer extras; in test mode a notice dialog comes first. A billing key returned by
 * that activity is sent, with card details parsed from its raw JSON, to the complete endpoint, and
 * the status is then reloaded. setLoading hides the content and disables the button while each
 * network step runs.
 */
package com.elraren.classcallparent.ui.tuition;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.ParentTuitionPaymentMethodStatusResponse;
import com.elraren.classcallparent.model.ParentTuitionRegisterCompleteRequest;
import com.elraren.classcallparent.model.ParentTuitionRegisterStartResponse;
import com.elraren.classcallparent.model.SimpleApiResponse;
import com.elraren.classcallparent.util.SystemInsetsUtil;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TuitionPaymentMethodActivity extends AppCompatActivity {

    /**
     * Created in onCreate before loadStatus runs, so every callback path can use it.
     */
    private ParentApiService api;

    private MaterialToolbar toolbar;
    private ProgressBar progress;
    private ScrollView scroll;

    private TextView txtStatus;
    private TextView txtCardTitle;
    private TextView txtCardDesc;
    private TextView txtCardMeta;
    private TextView txtAutoCharge;
    private Button btnRegisterOrChange;

    /**
     * Reply of the latest successful register start. It is null until one succeeds, and in that
     * case the complete request goes out without a customer key.
     */
    private ParentTuitionRegisterStartResponse pendingStart;

    /**
     * Registered as a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires. Only RESULT_OK with data and a non-empty billingKey goes on to
     * completion. Any other result ends loading and shows the cancel toast, including OK with an
     * empty key.
     */
    private final ActivityResultLauncher<Intent> portOneLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            String billingKey = result.getData().getStringExtra("billingKey");
                            String raw = result.getData().getStringExtra("raw");

                            if (!TextUtils.isEmpty(billingKey)) {
                                // Loading is left on here because completeCardRegistration turns
                                // it on again and clears it in its own callbacks.
                                completeCardRegistration(billingKey, raw);
                                return;
                            }
                        }

                        setLoading(false);
                        Toast.makeText(this, "카드 등록이 취소되었습니다.", Toast.LENGTH_SHORT).show();
                    }
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuition_payment_method);
        SystemInsetsUtil.applySafeArea(this);

        api = ApiClient.get(this).create(ParentApiService.class);

        // Views must be bound before loadStatus, because setLoading touches progress, scroll and
        // the button.
        bindViews();
        bindToolbar();

        btnRegisterOrChange.setOnClickListener(v -> showRegisterConfirmDialog());

        loadStatus();
    }

    private void bindViews() {
        toolbar = findViewById(R.id.toolbarPaymentMethod);
        progress = findViewById(R.id.progressPaymentMethod);
        scroll = findViewById(R.id.scrollPaymentMethod);

        txtStatus = findViewById(R.id.txtPaymentMethodStatus);
        txtCardTitle = findViewById(R.id.txtPaymentMethodTitle);
        txtCardDesc = findViewById(R.id.txtPaymentMethodDesc);
        txtCardMeta = findViewById(R.id.txtPaymentMethodMeta);
        txtAutoCharge = findViewById(R.id.txtAutoChargeStatus);
        btnRegisterOrChange = findViewById(R.id.btnRegisterOrChangeCard);
    }

    private void bindToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("결제수단 관리");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(v -> finish());
    }

    /**
     * Progress and content swap visibility. The disabled button keeps a second registration from
     * starting while a request or the card web view is in progress.
     */
    private void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        scroll.setVisibility(loading ? View.GONE : View.VISIBLE);
        btnRegisterOrChange.setEnabled(!loading);
    }

    /**
     * Runs on create and again after a successful registration, so the screen always shows the
     * server's view of the card.
     */
    private void loadStatus() {
        setLoading(true);

        api.parentTuitionPaymentMethodStatus("parent/tuition/payment_method/status")
                .enqueue(new Callback<ParentTuitionPaymentMethodStatusResponse>() {
                    @Override
                    public void onResponse(Call<ParentTuitionPaymentMethodStatusResponse> call,
                                           Response<ParentTuitionPaymentMethodStatusResponse> response) {
                        // Loading is cleared before the result is checked. On failure the content
                        // reappears with whatever text it already had.
                        setLoading(false);

                        ParentTuitionPaymentMethodStatusResponse body = response.body();
                        // A body with ok false is treated the same as an HTTP error or an empty
                        // body.
                        if (!response.isSuccessful() || body == null || !body.ok) {
                            Toast.makeText(TuitionPaymentMethodActivity.this, "결제수단 정보를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        renderStatus(body);
                    }

                    @Override
                    public void onFailure(Call<ParentTuitionPaymentMethodStatusResponse> call, Throwable t) {
                        setLoading(false);
                        Toast.makeText(TuitionPaymentMethodActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Either a false has_payment_method or a null method is enough for the no-card text. For
     * example, has_payment_method true with method null still shows "카드 등록".
     */
    private void renderStatus(ParentTuitionPaymentMethodStatusResponse body) {
        if (!body.has_payment_method || body.method == null) {
            txtStatus.setText("등록된 카드 없음");
            txtCardTitle.setText("등록된 결제카드가 없습니다.");
            txtCardDesc.setText("교습비를 납부하려면 카드를 먼저 등록해 주세요. 카드를 등록하면 청구서 결제와 자동결제에 사용할 수 있습니다.");
            txtCardMeta.setText("-");
            txtAutoCharge.setText("카드를 등록하면 자동결제가 함께 설정됩니다.");
            btnRegisterOrChange.setText("카드 등록");
            return;
        }

        txtStatus.setText("등록됨");
        // Empty fields fall back: a missing card_label gives a default title, a missing provider
        // shows "PORTONE", and a missing issued_at shows "-".
        txtCardTitle.setText(nonEmpty(body.method.card_label, "기본 결제카드 등록됨"));
        txtCardDesc.setText("교습비 청구서 결제와 자동결제에 사용할 수 있습니다.");

        String issuedAt = nonEmpty(body.method.issued_at, "-");
        String provider = nonEmpty(body.method.provider, "PORTONE");
        txtCardMeta.setText("결제대행사: " + provider + "\n등록일: " + issuedAt);

        // auto_charge_enabled is consulted only when a card exists; it picks between the set
        // message and the not-yet-applied message.
        txtAutoCharge.setText(body.auto_charge_enabled
                ? "자동결제가 설정되어 있습니다.\n청구서가 발행되면 등록된 카드로 납부기한에 자동 결제됩니다."
                : "카드는 등록되어 있지만 자동결제 설정이 아직 반영되지 않았습니다.\n카드 변경을 다시 진행하거나 학원에 문의해 주세요.");

        btnRegisterOrChange.setText("카드 변경");
    }

    /**
     * Cancel has a null listener, so it only closes the dialog; loading was never turned on, so
     * there is nothing to undo.
     */
    private void showRegisterConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle("카드를 등록하시겠습니까?")
                .setMessage("카드를 등록하면 교습비 자동결제가 함께 설정됩니다.\n\n" +
                        "등록한 카드는 청구서 결제와 납부기한 자동결제에 사용됩니다.\n" +
                        "기존 카드가 있으면 새 카드가 기본 결제수단으로 변경됩니다.")
                .setNegativeButton("취소", null)
                .setPositiveButton("카드 등록", (d, w) -> {
                    d.dismiss();
                    startCardRegistration();
                })
                .show();
    }

    private void startCardRegistration() {
        // Loading turns on here and stays on through any test notice and the web view, until one
        // of the exit paths clears it.
        setLoading(true);

        api.parentTuitionRegisterStart("parent/tuition/payment_method/register_start")
                .enqueue(new Callback<ParentTuitionRegisterStartResponse>() {
                    @Override
                    public void onResponse(Call<ParentTuitionRegisterStartResponse> call,
                                           Response<ParentTuitionRegisterStartResponse> response) {
                        ParentTuitionRegisterStartResponse body = response.body();

                        if (!response.isSuccessful() || body == null || !body.ok) {
                            setLoading(false);
                            Toast.makeText(TuitionPaymentMethodActivity.this, "카드 등록을 시작할 수 없습니다.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Saved before either branch, so completeCardRegistration can read the
                        // customer key when the web view returns.
                        pendingStart = body;

                        // The comparison ignores case, so "TEST" also shows the notice. A null
                        // mode goes straight to the web view because equalsIgnoreCase on a
                        // constant returns false for null.
                        if ("test".equalsIgnoreCase(body.mode)) {
                            new AlertDialog.Builder(TuitionPaymentMethodActivity.this)
                                    .setTitle("테스트 카드 등록 안내")
                                    .setMessage("현재 테스트 결제 환경입니다.\n\n" +
                                            "본인인증 문자는 발송되지 않습니다.\n" +
                                            "인증번호 입력 화면이 나오면 000000 을 입력해 주세요.")
                                    .setNegativeButton("취소", (d, w) -> {
                                        d.dismiss();
                                        // The OK path leaves loading on because the launcher
                                        // callback clears it later. Only this cancel button, and
                                        // back or an outside tap below, have to clear it here.
                                        setLoading(false);
                                    })
                                    .setPositiveButton("확인", (d, w) -> {
                                        d.dismiss();
                                        openPortOne(body);
                                    })
                                    .setOnCancelListener(d -> setLoading(false))
                                    .show();
                        } else {
                            openPortOne(body);
                        }
                    }

                    @Override
                    public void onFailure(Call<ParentTuitionRegisterStartResponse> call, Throwable t) {
                        setLoading(false);
                        Toast.makeText(TuitionPaymentMethodActivity.this, "카드 등록 준비 실패: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * The store id and channel key go as empty strings when the portone block is absent. The
     * customer fields are passed as they are and may be null.
     */
    private void openPortOne(ParentTuitionRegisterStartResponse body) {
        Intent i = new Intent(this, PortOneWebViewActivity.class);

        i.putExtra("storeId",
                body.portone != null ? body.portone.store_id : "");

        i.putExtra("channelKey",
                body.portone != null ? body.portone.channel_key : "");

        i.putExtra("customerId", body.provider_customer_key);
        i.putExtra("customerName", body.customer_name);
        i.putExtra("customerPhone", body.customer_phone);
        i.putExtra("customerEmail", body.customer_email);

        portOneLauncher.launch(i);
    }

    /**
     * The request always carries the billing key; the customer key and the card details are added
     * only when pendingStart or raw supply them.
     */
    private void completeCardRegistration(String billingKey, String raw) {
        setLoading(true);

        ParentTuitionRegisterCompleteRequest req = new ParentTuitionRegisterCompleteRequest(billingKey);

        if (pendingStart != null) {
            req.provider_customer_key = pendingStart.provider_customer_key;
        }

        // Fills card fields in place on req; nothing is returned.
        fillCardInfoFromRaw(req, raw);

        api.parentTuitionRegisterComplete(req)
                .enqueue(new Callback<SimpleApiResponse>() {
                    @Override
                    public void onResponse(Call<SimpleApiResponse> call, Response<SimpleApiResponse> response) {
                        // Cleared here even on success, since loadStatus turns loading back on
                        // right after.
                        setLoading(false);

                        SimpleApiResponse body = response.body();

                        if (response.isSuccessful() && body != null && body.ok) {
                            Toast.makeText(TuitionPaymentMethodActivity.this, "카드가 등록되었습니다.", Toast.LENGTH_SHORT).show();
                            // Reloads so the card title, meta and button text reflect the card
                            // just saved.
                            loadStatus();
                        } else {
                            // On failure the previous status stays on screen and the button is
                            // usable again for a retry.
                            Toast.makeText(TuitionPaymentMethodActivity.this, "카드 저장에 실패했습니다.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<SimpleApiResponse> call, Throwable t) {
                        setLoading(false);
                        Toast.makeText(TuitionPaymentMethodActivity.this, "카드 저장 실패: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Does nothing when raw is null or empty, so the request then carries only the billing key and
     * maybe the customer key.
     */
    private void fillCardInfoFromRaw(ParentTuitionRegisterCompleteRequest req, String raw) {
        if (TextUtils.isEmpty(raw)) return;

        // A parse error stops filling at that point; fields already set remain, and the request is
        // still sent.
        try {
            JSONObject json = new JSONObject(raw);

            // issueId wins over billingIssueToken. For example,
            // {"issueId":"","billingIssueToken":"t1"} gives "t1", and when neither is present the
            // key is "".
            req.provider_method_key = firstNonEmpty(
                    json.optString("issueId", ""),
                    json.optString("billingIssueToken", "")
            );

            // Card details come from a nested card object when present, otherwise from top-level
            // keys. Expiry year and month are read only from the nested form.
            JSONObject card = json.optJSONObject("card");
            if (card != null) {
                req.card_company = firstNonEmpty(
                        card.optString("company", ""),
                        card.optString("cardCompany", "")
                );

                req.card_number_masked = firstNonEmpty(
                        card.optString("number", ""),
                        card.optString("cardNumberMasked", "")
                );

                req.card_exp_year = card.optString("expYear", "");
                req.card_exp_month = card.optString("expMonth", "");
            } else {
                req.card_company = json.optString("cardCompany", "");
                req.card_number_masked = json.optString("cardNumberMasked", "");
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the first argument that is neither null nor empty. It returns "" when none qualify
     * or the array is null, so callers never get null.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) return "";

        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }

        return "";
    }

    /**
     * Swaps null or "" for the fallback, so the text views never receive an empty label.
     */
    private String nonEmpty(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }
}
