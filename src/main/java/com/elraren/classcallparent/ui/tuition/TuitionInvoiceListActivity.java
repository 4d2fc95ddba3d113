/*
 * Shows the parent's tuition invoices, fetched from the server, as a scrollable list of tappable
 * rows. Loading starts in onCreate and again on every onResume. Each load cancels any request
 * still in flight, so only the newest call's callback touches the views, and onDestroy cancels the
 * last one. The callback hides the spinner, shows a toast on failure, and passes the items, or
 * null, to renderList. renderList rebuilds every row, formatting each field through small helpers
 * that tolerate null. Tapping a row opens the invoice detail screen with the chosen id.
 */
package com.elraren.classcallparent.ui.tuition;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.ParentTuitionInvoiceListResponse;
import com.elraren.classcallparent.util.SystemInsetsUtil;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TuitionInvoiceListActivity extends AppCompatActivity {

  private MaterialToolbar toolbar;
  private ProgressBar progress;
  private ScrollView scroll;
  private LinearLayout layoutInvoiceList;
  private TextView txtEmpty;

  private ParentApiService api;
  /**
   * Holds the most recent request so that it can be cancelled before a new load starts and when
   * the screen is destroyed.
   */
  private Call<ParentTuitionInvoiceListResponse> listCall;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tuition_invoice_list);

    SystemInsetsUtil.applySafeArea(this);

    api = ApiClient.get(this).create(ParentApiService.class);
    bindViews();
    bindToolbar();
    // On first launch onResume runs right after this, so the request started here is cancelled and
    // replaced by that one.
    loadInvoices();
  }

  @Override
  protected void onResume() {
    super.onResume();
    loadInvoices();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (listCall != null) {
      listCall.cancel();
      listCall = null;
    }
  }

  private void bindViews() {
    toolbar = findViewById(R.id.toolbarTuitionInvoiceList);
    progress = findViewById(R.id.progressInvoiceList);
    scroll = findViewById(R.id.scrollInvoiceList);
    layoutInvoiceList = findViewById(R.id.layoutInvoiceList);
    txtEmpty = findViewById(R.id.txtInvoiceListEmpty);
  }

  private void bindToolbar() {
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle("받은 청구서");
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    toolbar.setNavigationOnClickListener(v -> finish());
  }

  private void setLoading(boolean loading) {
    progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    scroll.setVisibility(loading ? View.GONE : View.VISIBLE);
  }

  private void loadInvoices() {
    // api is assigned in onCreate before the first load, so this only skips loading if it runs
    // before that.
    if (api == null) return;

    setLoading(true);
    // Cancelling here makes the old call's callback return early on isCanceled, so an older
    // response cannot overwrite a newer list.
    if (listCall != null) listCall.cancel();

    listCall = api.parentTuitionInvoiceList("parent/tuition/invoices");
    listCall.enqueue(new Callback<ParentTuitionInvoiceListResponse>() {
      @Override
      public void onResponse(Call<ParentTuitionInvoiceListResponse> call,
                             Response<ParentTuitionInvoiceListResponse> response) {
        // A cancelled call may still reach a callback; returning here keeps it from hiding the
        // spinner or redrawing rows for a stale request.
        if (call.isCanceled()) return;

        setLoading(false);
        ParentTuitionInvoiceListResponse body = response.body();
        // A successful HTTP status with a missing body or ok set to false is handled the same as
        // an HTTP error.
        if (!response.isSuccessful() || body == null || !body.ok) {
          Toast.makeText(TuitionInvoiceListActivity.this,
              "청구서 목록을 불러오지 못했습니다.",
              Toast.LENGTH_SHORT).show();
          // Passing null clears any earlier rows and shows the empty message instead of leaving
          // stale invoices on screen.
          renderList(null);
          return;
        }

        renderList(body.items);
      }

      @Override
      public void onFailure(Call<ParentTuitionInvoiceListResponse> call, Throwable t) {
        if (call.isCanceled()) return;

        setLoading(false);
        Toast.makeText(TuitionInvoiceListActivity.this,
            "서버 오류: " + t.getMessage(),
            Toast.LENGTH_SHORT).show();
        renderList(null);
      }
    });
  }

  private void renderList(List<ParentTuitionInvoiceListResponse.InvoiceSummaryDto> items) {
    // Rows are rebuilt from scratch on every load, so repeated onResume calls do not duplicate
    // entries.
    layoutInvoiceList.removeAllViews();

    if (items == null || items.isEmpty()) {
      txtEmpty.setVisibility(View.VISIBLE);
      return;
    }

    txtEmpty.setVisibility(View.GONE);
    LayoutInflater inflater = LayoutInflater.from(this);

    for (ParentTuitionInvoiceListResponse.InvoiceSummaryDto item : items) {
      // Inflating with the parent but without attaching gives the row the container's layout
      // params; it is added explicitly below.
      View row = inflater.inflate(
          R.layout.item_tuition_invoice_summary,
          layoutInvoiceList,
          false);

      TextView txtTitle = row.findViewById(R.id.txtTuitionSummaryTitle);
      TextView txtMeta = row.findViewById(R.id.txtTuitionSummaryMeta);
      TextView txtAmount = row.findViewById(R.id.txtTuitionSummaryAmount);
      TextView txtStatus = row.findViewById(R.id.txtTuitionSummaryStatus);
      TextView txtCreated = row.findViewById(R.id.txtTuitionSummaryDate);

      txtTitle.setText(nonEmpty(item.title, "교육비 청구서"));
      // A due date longer than ten characters is cut to its first ten by shortDate. A missing date
      // becomes "-", and a missing student name becomes the default label.
      txtMeta.setText(nonEmpty(item.student_name, "학생") + " · 납부기한 " + nonEmpty(shortDate(item.due_at), "-"));
      txtAmount.setText(formatWon(item.amount_total));
      txtStatus.setText(statusLabel(item.invoice_status));
      txtStatus.setTextColor(statusColor(item.invoice_status));
      txtCreated.setText("청구일 " + nonEmpty(shortDate(item.created_at), "-"));

      row.setOnClickListener(v -> openInvoice(item));
      layoutInvoiceList.addView(row);
    }
  }

  private void openInvoice(ParentTuitionInvoiceListResponse.InvoiceSummaryDto item) {
    // invoice_id is preferred when positive, with id as the fallback. If both are zero or
    // negative, no screen opens.
    long invoiceId = item.invoice_id > 0 ? item.invoice_id : item.id;
    if (invoiceId <= 0) {
      Toast.makeText(this, "청구서 ID가 없습니다.", Toast.LENGTH_SHORT).show();
      return;
    }
    Intent intent = new Intent(this, TuitionInvoiceActivity.class);
    intent.putExtra("extra_invoice_id", invoiceId);
    startActivity(intent);
  }

  private boolean isPaidStatus(String status) {
    String normalized = upper(status);
    return "PAID".equals(normalized) || "SETTLED".equals(normalized);
  }

  private String statusLabel(String status) {
    // Matching ignores case and surrounding whitespace, so " paid " gets the paid label. Unknown
    // codes are shown as the server sent them, and blank ones as "-".
    String normalized = upper(status);
    if ("BILLED".equals(normalized)) return "청구 생성";
    if ("PAY_OPEN".equals(normalized)) return "납부 대기";
    if ("PAYMENT_PENDING".equals(normalized)) return "결제 진행 중";
    if ("PAID".equals(normalized)) return "납부 완료";
    if ("SETTLED".equals(normalized)) return "정산 완료";
    if ("EXPIRED".equals(normalized)) return "기한 만료";
    if ("CANCELLED".equals(normalized)) return "취소";
    return nonEmpty(status, "-");
  }

  private int statusColor(String status) {
    String normalized = upper(status);
    // Paid and settled share one color, open and billed another, pending a third. Every other
    // status, including expired and cancelled, gets the default color.
    if ("PAID".equals(normalized) || "SETTLED".equals(normalized)) {
      return Color.parseColor("#047857");
    }
    if ("PAY_OPEN".equals(normalized) || "BILLED".equals(normalized)) {
      return Color.parseColor("#C2410C");
    }
    if ("PAYMENT_PENDING".equals(normalized)) {
      return Color.parseColor("#1D4ED8");
    }
    return Color.parseColor("#4B5563");
  }

  private String formatWon(int amount) {
    // Groups thousands with commas, so 1500000 becomes "1,500,000원". Negative amounts keep their
    // minus sign.
    return String.format(Locale.KOREA, "%,d원", amount);
  }

  private String shortDate(String dateTime) {
    String d = safe(dateTime);
    // Keeps the first ten characters of a timestamp, which is the date part of an ISO-style value.
    // Shorter strings are returned trimmed but otherwise unchanged.
    if (d.length() >= 10) return d.substring(0, 10);
    return d;
  }

  private String safe(String s) {
    return s == null ? "" : s.trim();
  }

  private String upper(String s) {
    return safe(s).toUpperCase(Locale.ROOT);
  }

  private String nonEmpty(String s, String fallback) {
    // The empty test uses the trimmed value, but a non-empty string is returned untrimmed, with
    // its original whitespace.
    if (TextUtils.isEmpty(safe(s))) return fallback;
    return s;
  }
}
