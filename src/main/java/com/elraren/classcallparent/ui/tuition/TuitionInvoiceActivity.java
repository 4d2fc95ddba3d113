/*
 * Shows one tuition invoice to a parent and runs its card payment. The invoice is loaded from the
 * intent's ids: a positive invoice id uses the detail endpoint, and otherwise the notification and
 * delivery ids go to the notification-view endpoint. renderInvoice stores the invoice in
 * currentInvoice, fills the views and sets the pay button from the status. Tapping pay posts a pay
 * request; when the server reports that no payment method exists, a chain runs: confirm dialog,
 * register start, card entry in PortOneWebViewActivity, saving the billing key, and then
 * payInvoice again. The pay button's text and enabled state show progress through that chain, and
 * a successful payment reloads the invoice.
 */
package com.elraren.classcallparent.ui.tuition;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.elraren.classcallparent.model.ParentTuitionInvoiceItemDto;
import com.elraren.classcallparent.model.ParentTuitionInvoiceViewRequest;
import com.elraren.classcallparent.model.ParentTuitionInvoiceViewResponse;
import com.elraren.classcallparent.model.ParentTuitionPayRequest;
import com.elraren.classcallparent.model.ParentTuitionPayResponse;
import com.elraren.classcallparent.model.ParentTuitionRegisterCompleteRequest;
import com.elraren.classcallparent.model.ParentTuitionRegisterStartResponse;
import com.elraren.classcallparent.model.SimpleApiResponse;
import com.elraren.classcallparent.util.SystemInsetsUtil;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * currentInvoice, payUrl and invoiceCall are set or replaced only on the main thread, through
 * Retrofit callbacks and click handlers. Each failure path in the payment chain puts btnGoPay back
 * to its enabled "결제하기" state so the parent can retry.
 */
public class TuitionInvoiceActivity extends AppCompatActivity {

    /**
     * Callers pass at least one positive id among these three extras. A missing extra reads as 0,
     * and loadInvoiceView uses the invoice id first when it is positive.
     */
    public static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";
    public static final String EXTRA_DELIVERY_ID = "extra_delivery_id";
    public static final String EXTRA_INVOICE_ID = "extra_invoice_id";

    private MaterialToolbar toolbar;
    private ProgressBar progress;
    private ScrollView scrollContent;
    private TextView txtInvoiceTitle;
    private TextView txtInvoiceStatus;
    private TextView txtInvoiceMeta;
    private LinearLayout layoutInvoiceItems;
    private TextView txtInvoiceTotal;
    private TextView txtInvoiceHint;
    private Button btnGoPay;
    private Button btnInvoiceList;

    private ParentApiService api;
    /**
     * Holds only the latest invoice view request so it can be cancelled on reload or destroy. Pay
     * and card registration calls are not stored, so they are never cancelled here.
     */
    private Call<ParentTuitionInvoiceViewResponse> invoiceCall;

    /**
     * Stays null until the first successful load, and payInvoice does nothing while it is null.
     */
    private ParentTuitionInvoiceViewResponse.InvoiceDto currentInvoice;

    /**
     * Trimmed pay_url from the last rendered response, or "" when the server sent none.
     */
    private String payUrl = "";

    /**
     * Registered in a field initializer so the launcher exists before the activity reaches
     * STARTED, which the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> portOneLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A non-OK result, a missing result intent or an empty billingKey extra
                        // all count as a cancelled registration, and the pay button is reset for
                        // another try.
                        if (result.getResultCode() != RESULT_OK
                                || result.getData() == null
                                || TextUtils.isEmpty(result.getData().getStringExtra("billingKey"))) {
                            btnGoPay.setEnabled(true);
                            btnGoPay.setText("결제하기");
                            Toast.makeText(this, "카드 등록이 취소되었습니다.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // A non-empty key here moves the chain on to saving the card on the
                        // server.
                        String billingKey = result.getData().getStringExtra("billingKey");
                        completeCardRegistration(billingKey);
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuition_invoice);
        SystemInsetsUtil.applySafeArea(this);

        // One service instance serves the view, pay and registration calls for the activity's
        // lifetime.
        api = ApiClient.get(this).create(ParentApiService.class);

        bindViews();
        bindToolbar();

        // Until the first load renders, currentInvoice is null, so a tap before then returns
        // without doing anything.
        btnGoPay.setOnClickListener(v -> payInvoice());
        btnInvoiceList.setOnClickListener(v -> openInvoiceList());
        loadInvoiceView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling makes the pending callback's onFailure see isCanceled() and return, so the
        // destroyed screen gets no toast and no finish().
        if (invoiceCall != null) {
            invoiceCall.cancel();
            invoiceCall = null;
        }
    }

    private void bindViews() {
        toolbar = findViewById(R.id.toolbarTuitionInvoice);
        progress = findViewById(R.id.progressInvoice);
        scrollContent = findViewById(R.id.scrollInvoiceContent);
        txtInvoiceTitle = findViewById(R.id.txtInvoiceTitle);
        txtInvoiceStatus = findViewById(R.id.txtInvoiceStatus);
        txtInvoiceMeta = findViewById(R.id.txtInvoiceMeta);
        layoutInvoiceItems = findViewById(R.id.layoutInvoiceItems);
        txtInvoiceTotal = findViewById(R.id.txtInvoiceTotal);
        txtInvoiceHint = findViewById(R.id.txtInvoiceHint);
        btnGoPay = findViewById(R.id.btnGoPay);
        btnInvoiceList = findViewById(R.id.btnInvoiceList);
    }

    private void bindToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("교육비 청구서");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    /**
     * Exactly one of the progress bar and the scrolling content is visible at a time.
     */
    private void showLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        scrollContent.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    private void loadInvoiceView() {
        long notificationId = getIntent().getLongExtra(EXTRA_NOTIFICATION_ID, 0);
        long deliveryId = getIntent().getLongExtra(EXTRA_DELIVERY_ID, 0);
        long invoiceId = getIntent().getLongExtra(EXTRA_INVOICE_ID, 0);

        // Only when all three ids are missing or non-positive is there nothing to look up, and the
        // screen closes at once.
        if (notificationId <= 0 && deliveryId <= 0 && invoiceId <= 0) {
            Toast.makeText(this, "청구서 정보를 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        showLoading(true);
        // A reload replaces the earlier request; the cancelled one fails silently through its
        // isCanceled() check.
        if (invoiceCall != null) {
            invoiceCall.cancel();
        }

        // A positive invoice id wins over the other two. For example, notification 7 with invoice
        // 42 fetches the detail of invoice 42, passing the path explicitly and an empty third
        // argument.
        if (invoiceId > 0) {
            invoiceCall = api.parentTuitionInvoiceDetail("parent/tuition/invoices/detail", invoiceId, "");
            invoiceCall.enqueue(new Callback<ParentTuitionInvoiceViewResponse>() {
                @Override
                public void onResponse(Call<ParentTuitionInvoiceViewResponse> call, Response<ParentTuitionInvoiceViewResponse> response) {
                    showLoading(false);
                    ParentTuitionInvoiceViewResponse body = response.body();
                    // A non-2xx status, an empty body, ok false or a missing invoice all close the
                    // screen, so no partial invoice is ever shown.
                    if (!response.isSuccessful() || body == null || !body.ok || body.invoice == null) {
                        Toast.makeText(TuitionInvoiceActivity.this, "청구 정보를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    renderInvoice(body);
                }

                @Override
                public void onFailure(Call<ParentTuitionInvoiceViewResponse> call, Throwable e) {
                    // Cancellation comes only from onDestroy or a newer load, and neither needs a
                    // message.
                    if (call.isCanceled()) {
                        return;
                    }
                    showLoading(false);
                    Toast.makeText(TuitionInvoiceActivity.this, "청구 정보를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            return;
        }

        // Reached only when the invoice id is non-positive, so invoice_id carries that value and
        // the server resolves the invoice from the notification and delivery ids.
        ParentTuitionInvoiceViewRequest req = new ParentTuitionInvoiceViewRequest();
        req.notification_id = notificationId;
        req.delivery_id = deliveryId;
        req.invoice_id = invoiceId;

        invoiceCall = api.parentTuitionNotificationView(req);
        invoiceCall.enqueue(new Callback<ParentTuitionInvoiceViewResponse>() {
            @Override
            public void onResponse(Call<ParentTuitionInvoiceViewResponse> call, Response<ParentTuitionInvoiceViewResponse> response) {
                showLoading(false);
                ParentTuitionInvoiceViewResponse body = response.body();
                if (!response.isSuccessful() || body == null || !body.ok || body.invoice == null) {
                    Toast.makeText(TuitionInvoiceActivity.this, "청구 정보를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                renderInvoice(body);
            }

            @Override
            public void onFailure(Call<ParentTuitionInvoiceViewResponse> call, Throwable e) {
                if (call.isCanceled()) {
                    return;
                }
                showLoading(false);
                Toast.makeText(TuitionInvoiceActivity.this, "청구 정보를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * The only place currentInvoice is set, so the pay flow always works on the last invoice
     * shown.
     */
    private void renderInvoice(ParentTuitionInvoiceViewResponse body) {
        ParentTuitionInvoiceViewResponse.InvoiceDto inv = body.invoice;
        currentInvoice = inv;
        payUrl = safe(body.pay_url);

        txtInvoiceTitle.setText(nonEmpty(inv.title, "교육비 청구서"));
        txtInvoiceStatus.setText(statusLabel(inv.invoice_status));

        // Every missing field shows as "-". For example, a null due_at gives the last line "납부기한:
        // -".
        String meta = "청구번호: " + nonEmpty(inv.invoice_no, "-")
                + "\n학부모: " + nonEmpty(inv.parent_name, "-") + " (" + nonEmpty(inv.parent_phone, "-") + ")"
                + "\n기간: " + nonEmpty(inv.service_start, "-") + " ~ " + nonEmpty(inv.service_end, "-")
                + "\n납부기한: " + nonEmpty(inv.due_at, "-");
        txtInvoiceMeta.setText(meta);

        renderItems(body.items);

        // The total is shown from amount_total as sent, not summed from the item rows.
        txtInvoiceTotal.setText(formatWon(inv.amount_total));

        // Status is trimmed and upper-cased first, so " paid " counts as paid. Both PAID and
        // SETTLED lock the button.
        boolean paid = isPaidStatus(inv.invoice_status);

        // A paid invoice disables and dims the button. This also runs after a successful payment's
        // reload, which replaces the interim "납부 완료" text.
        btnGoPay.setEnabled(!paid);
        btnGoPay.setAlpha(paid ? 0.55f : 1.0f);
        btnGoPay.setText(paid ? "이미 납부 완료" : "결제하기");

        txtInvoiceHint.setText(
                paid ? "이미 납부 완료된 청구서입니다."
                        : "등록된 카드가 없으면 카드 등록 후 바로 결제가 진행됩니다."
        );
    }

    /**
     * The container is cleared first so a reload after payment does not add a second set of rows.
     */
    private void renderItems(List<ParentTuitionInvoiceItemDto> items) {
        layoutInvoiceItems.removeAllViews();

        if (items == null || items.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("표시할 항목이 없습니다.");
            layoutInvoiceItems.addView(empty);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);

        for (ParentTuitionInvoiceItemDto item : items) {
            // Inflated with the container as parent but not attached, so the row gets the
            // container's layout params and is added once below.
            View row = inflater.inflate(R.layout.item_tuition_invoice_entry, layoutInvoiceItems, false);

            TextView txtItemName = row.findViewById(R.id.txtInvoiceItemName);
            TextView txtItemStudent = row.findViewById(R.id.txtInvoiceItemStudent);
            TextView txtItemQty = row.findViewById(R.id.txtInvoiceItemQty);
            TextView txtItemUnitPrice = row.findViewById(R.id.txtInvoiceItemUnitPrice);
            TextView txtItemAmount = row.findViewById(R.id.txtInvoiceItemAmount);

            txtItemName.setText(nonEmpty(item.item_name, "-"));

            // A blank or whitespace-only student name hides the row's student line. A non-blank
            // name is shown untrimmed.
            String studentName = safe(item.student_name);
            if (TextUtils.isEmpty(studentName)) {
                txtItemStudent.setVisibility(View.GONE);
            } else {
                txtItemStudent.setVisibility(View.VISIBLE);
                txtItemStudent.setText(item.student_name);
            }

            // Quantity is printed as the raw number, while prices go through formatWon. For
            // example, qty 3 at 150000 shows "수량 3" and "단가 150,000원".
            txtItemQty.setText("수량 " + item.qty);
            txtItemUnitPrice.setText("단가 " + formatWon(item.unit_price));
            txtItemAmount.setText(formatWon(item.amount));

            layoutInvoiceItems.addView(row);
        }
    }

    /**
     * Called from the pay button and again after a card is saved, so it re-reads currentInvoice
     * each time.
     */
    private void payInvoice() {
        if (currentInvoice == null) {
            return;
        }

        // Checked again here because the button may still be enabled from before a reload.
        if (isPaidStatus(currentInvoice.invoice_status)) {
            btnGoPay.setEnabled(false);
            btnGoPay.setAlpha(0.55f);
            btnGoPay.setText("이미 납부 완료");
            Toast.makeText(this, "이미 납부 완료된 청구서입니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        // invoice_id is preferred and id is the fallback. For example, invoice_id 0 with id 42
        // pays invoice 42, and both at 0 stop here.
        long invoiceId = currentInvoice.invoice_id > 0 ? currentInvoice.invoice_id : currentInvoice.id;
        if (invoiceId <= 0) {
            Toast.makeText(this, "청구서 ID를 확인할 수 없습니다.", Toast.LENGTH_SHORT).show();
            btnGoPay.setEnabled(true);
            btnGoPay.setText("결제하기");
            return;
        }

        // Disabling before the request blocks a second tap from sending a duplicate payment.
        btnGoPay.setEnabled(false);
        btnGoPay.setText("결제 진행 중...");

        ParentTuitionPayRequest req = new ParentTuitionPayRequest(invoiceId);

        api.parentTuitionPay(req).enqueue(new Callback<ParentTuitionPayResponse>() {
            @Override
            public void onResponse(Call<ParentTuitionPayResponse> call, Response<ParentTuitionPayResponse> response) {
                ParentTuitionPayResponse body = response.body();

                // ✅ 카드 미등록도 여기서 안내만 한다.
                if (body != null && "payment_method_required".equals(body.error)) {
                    // A screen left or rotated meanwhile can no longer show a dialog
                    if (!isDestroyed()) showCardRequiredDialog();
                    return;
                }

                // Reached only when the response is not the card-required case. The button is
                // usable again whether the payment failed or succeeded.
                btnGoPay.setEnabled(true);

                // A server message is shown when the body has one, and the generic text otherwise.
                if (!response.isSuccessful() || body == null || !body.ok) {
                    btnGoPay.setText("결제하기");
                    Toast.makeText(
                            TuitionInvoiceActivity.this,
                            body != null && body.message != null ? body.message : "결제에 실패했습니다.",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }

                btnGoPay.setText("납부 완료");
                Toast.makeText(TuitionInvoiceActivity.this, "결제가 완료되었습니다.", Toast.LENGTH_SHORT).show();
                // The reload shows the loading state and re-renders with the new status, which
                // disables the button for PAID or SETTLED.
                loadInvoiceView();
            }

            @Override
            public void onFailure(Call<ParentTuitionPayResponse> call, Throwable e) {
                // Network or parsing failures leave the invoice as it was and allow a retry.
                btnGoPay.setEnabled(true);
                btnGoPay.setText("결제하기");
                Toast.makeText(TuitionInvoiceActivity.this, "결제 실패: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openInvoiceList() {
        // The list opens on top of this screen, which stays in the back stack.
        Intent intent = new Intent(this, TuitionInvoiceListActivity.class);
        startActivity(intent);
    }
    /**
     * The button is reset before the dialog opens, so closing the dialog with Back, which runs
     * neither button handler, still leaves payment retryable.
     */
    private void showCardRequiredDialog() {
        btnGoPay.setEnabled(true);
        btnGoPay.setText("결제하기");

        new AlertDialog.Builder(this)
                .setTitle("카드 등록이 필요합니다")
                .setMessage(
                        "등록된 결제 카드가 없습니다.\n\n" +
                        "카드를 등록하면 이번 청구서를 바로 결제하고, 이후 청구서는 등록된 카드로 자동결제됩니다.\n\n" +
                        "카드를 등록하고 결제를 진행할까요?"
                )
                .setNegativeButton("취소", (d, w) -> {
                    d.dismiss();
                    btnGoPay.setEnabled(true);
                    btnGoPay.setText("결제하기");
                })
                .setPositiveButton("카드 등록하고 결제하기", (d, w) -> {
                    // Registration starts from here only after the parent explicitly confirms.
                    d.dismiss();
                    btnGoPay.setEnabled(false);
                    btnGoPay.setText("카드 등록 준비 중...");
                    startCardRegistration();
                })
                .show();
    }

    /**
     * Asks the server to start a card registration, then opens card entry with the returned
     * settings.
     */
    private void startCardRegistration() {
        btnGoPay.setEnabled(false);
        btnGoPay.setText("카드 등록 준비 중...");

        api.parentTuitionRegisterStart("parent/tuition/payment_method/register_start")
                .enqueue(new Callback<ParentTuitionRegisterStartResponse>() {
                    @Override
                    public void onResponse(
                            Call<ParentTuitionRegisterStartResponse> call,
                            Response<ParentTuitionRegisterStartResponse> response
                    ) {
                        ParentTuitionRegisterStartResponse body = response.body();

                        // Any failed start returns the button to its ready state. No card screen
                        // is opened.
                        if (!response.isSuccessful() || body == null || !body.ok) {
                            btnGoPay.setEnabled(true);
                            btnGoPay.setText("결제하기");
                            Toast.makeText(TuitionInvoiceActivity.this, "카드 등록을 시작할 수 없습니다.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // In test mode (case-insensitive) an extra notice must be confirmed before
                        // card entry opens. Cancelling it resets the button as a failed start
                        // would.
                        if ("test".equalsIgnoreCase(body.mode)) {
                            new AlertDialog.Builder(TuitionInvoiceActivity.this)
                                    .setTitle("테스트 카드 등록 안내")
                                    .setMessage("현재 테스트 결제 환경입니다.\n\n본인인증 문자는 발송되지 않습니다.\n인증번호 입력 화면이 나오면 000000 을 입력해 주세요.")
                                    .setNegativeButton("취소", (d, w) -> {
                                        d.dismiss();
                                        btnGoPay.setEnabled(true);
                                        btnGoPay.setText("결제하기");
                                    })
                                    .setPositiveButton("확인", (d, w) -> {
                                        d.dismiss();
                                        openPortOne(body);
                                    })
                                    .show();
                            return;
                        }

                        openPortOne(body);
                    }

                    @Override
                    public void onFailure(Call<ParentTuitionRegisterStartResponse> call, Throwable e) {
                        btnGoPay.setEnabled(true);
                        btnGoPay.setText("결제하기");
                        Toast.makeText(TuitionInvoiceActivity.this, "카드 등록 준비 실패: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void openPortOne(ParentTuitionRegisterStartResponse body) {
        Intent intent = new Intent(TuitionInvoiceActivity.this, PortOneWebViewActivity.class);
        // Without a portone block, the store and channel extras are empty strings. The customer
        // extras are passed exactly as received, including null.
        intent.putExtra("storeId", body.portone != null ? body.portone.store_id : "");
        intent.putExtra("channelKey", body.portone != null ? body.portone.channel_key : "");
        intent.putExtra("customerId", body.provider_customer_key);

        intent.putExtra("customerName", body.customer_name);
        intent.putExtra("customerPhone", body.customer_phone);
        intent.putExtra("customerEmail", body.customer_email);

        // The outcome comes back through portOneLauncher, which either resets the button or calls
        // completeCardRegistration.
        portOneLauncher.launch(intent);
    }

    /**
     * Saves the billing key on the server and, on success, goes straight back into payInvoice for
     * the same invoice.
     */
    private void completeCardRegistration(String billingKey) {
        btnGoPay.setEnabled(false);
        btnGoPay.setText("카드 저장 중...");

        ParentTuitionRegisterCompleteRequest req =
                new ParentTuitionRegisterCompleteRequest(billingKey);

        api.parentTuitionRegisterComplete(req).enqueue(new Callback<SimpleApiResponse>() {
            @Override
            public void onResponse(Call<SimpleApiResponse> call, Response<SimpleApiResponse> response) {
                SimpleApiResponse body = response.body();

                // If saving fails, the invoice stays unpaid and the button returns to its ready
                // state. Payment is not attempted.
                if (!response.isSuccessful() || body == null || !body.ok) {
                    btnGoPay.setEnabled(true);
                    btnGoPay.setText("결제하기");
                    Toast.makeText(TuitionInvoiceActivity.this, "카드 저장에 실패했습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(TuitionInvoiceActivity.this, "카드가 등록되었습니다.", Toast.LENGTH_SHORT).show();

                // currentInvoice is still the invoice shown, so the pay request is repeated. If
                // the server again reports no payment method, the card dialog appears again.
                payInvoice();
            }

            @Override
            public void onFailure(Call<SimpleApiResponse> call, Throwable e) {
                btnGoPay.setEnabled(true);
                btnGoPay.setText("결제하기");
                Toast.makeText(TuitionInvoiceActivity.this, "카드 저장 실패: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens payUrl with an ACTION_VIEW intent. The catch turns a missing handler or a malformed
     * link into a toast instead of a crash.
     */
    private void openPayPage() {
        if (TextUtils.isEmpty(payUrl)) {
            Toast.makeText(this, "결제 링크가 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "결제 페이지를 열 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Trimmed and upper-cased first. For example, "settled" and " PAID " are paid, and
     * "PAYMENT_PENDING" is not.
     */
    private boolean isPaidStatus(String status) {
        String s = upper(status);
        return "PAID".equals(s) || "SETTLED".equals(s);
    }

    /**
     * Known codes map to Korean labels. Any other value is shown as received, and a blank one as
     * "-". For example, "refunded" shows as "refunded".
     */
    private String statusLabel(String status) {
        String s = upper(status);
        if ("BILLED".equals(s)) return "청구 생성";
        if ("PAY_OPEN".equals(s)) return "청구 발송";
        if ("PAYMENT_PENDING".equals(s)) return "입금 대기";
        if ("PAID".equals(s)) return "납부 완료";
        if ("SETTLED".equals(s)) return "정산 완료";
        if ("EXPIRED".equals(s)) return "기한 만료";
        return nonEmpty(status, "-");
    }

    /**
     * Korean grouping puts commas every three digits. For example, 1250000 becomes "1,250,000원",
     * and a negative amount keeps its minus sign.
     */
    private String formatWon(int amount) {
        return String.format(Locale.KOREA, "%,d원", amount);
    }

    /**
     * Null becomes "", and surrounding whitespace is removed.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Locale.ROOT keeps upper-casing independent of the device language, so status codes always
     * compare against the fixed English constants.
     */
    private String upper(String value) {
        return safe(value).toUpperCase(Locale.ROOT);
    }

    /**
     * Only the blank check uses the trimmed text. A non-blank value is returned untrimmed, so "
     * 홍길동 " keeps its spaces.
     */
    private String nonEmpty(String value, String fallback) {
        return TextUtils.isEmpty(safe(value)) ? fallback : value;
    }
}
