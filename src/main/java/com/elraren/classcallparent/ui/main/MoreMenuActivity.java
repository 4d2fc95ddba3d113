/*
 * Shows the more-menu screen: it reads the child and affiliation values from the launching intent,
 * builds a subtitle from the child name, and wires each menu card either to start another screen
 * or to show a short toast. All the work happens once in onCreate, and the fields set there are
 * read nowhere else in the class.
 */
package com.elraren.classcallparent.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elraren.classcallparent.R;
import com.elraren.classcallparent.ui.tuition.TuitionInvoiceListActivity;
import com.elraren.classcallparent.ui.tuition.TuitionPaymentMethodActivity;
import com.elraren.classcallparent.util.SystemInsetsUtil;

/**
 * 홈 하단 더보기에서 확장할 후속 기능 메뉴를 모아두는 화면입니다.
 */
public class MoreMenuActivity extends AppCompatActivity {

    /**
     * Intent keys a caller uses to pass the child profile id (int), the affiliation id (long) and
     * the child name into this screen.
     */
    public static final String EXTRA_CHILD_PROFILE_ID = "child_profile_id";
    public static final String EXTRA_AFFILIATION_ID = "affiliation_id";
    public static final String EXTRA_CHILD_NAME = "child_name";

    private int childProfileId;
    private long affiliationId;
    private String childName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_menu);
        SystemInsetsUtil.applySafeArea(this);

        // Missing extras fall back to 0 for both ids and to null for the name.
        childProfileId = getIntent().getIntExtra(EXTRA_CHILD_PROFILE_ID, 0);
        affiliationId = getIntent().getLongExtra(EXTRA_AFFILIATION_ID, 0L);
        childName = getIntent().getStringExtra(EXTRA_CHILD_NAME);

        TextView txtTitle = findViewById(R.id.txtMoreTitle);
        TextView txtSubtitle = findViewById(R.id.txtMoreSubtitle);
        txtTitle.setText("더보기");
        // A null or whitespace-only name shows just "추가 기능"; otherwise the name is prefixed, so a
        // name X gives "X · 추가 기능".
        txtSubtitle.setText(childName == null || childName.trim().isEmpty() ? "추가 기능" : childName + " · 추가 기능");

        findViewById(R.id.btnBackMore).setOnClickListener(v -> finish());

        findViewById(R.id.cardMenuReport).setOnClickListener(v -> openReports());
        findViewById(R.id.cardMenuTuitionInvoices).setOnClickListener(v -> openTuitionInvoices());
        // The payment method and family invite screens start with a bare intent, so no child or
        // affiliation extras go with them.
        findViewById(R.id.cardMenuTuitionPaymentMethod).setOnClickListener(v ->
            startActivity(new Intent(this, TuitionPaymentMethodActivity.class)));
        findViewById(R.id.cardMenuAppManage).setOnClickListener(v ->
                Toast.makeText(this, "앱 관리 화면은 다음 단계에서 연결합니다.", Toast.LENGTH_SHORT).show());
        findViewById(R.id.cardMenuFamilyInvite).setOnClickListener(v ->
            startActivity(new Intent(this, FamilyInviteActivity.class)));
    }

    /**
     * 보고서 화면이 연결되기 전까지 임시 안내만 표시합니다.
     */
    private void openReports() {
        Toast.makeText(this, "보고서 화면은 다음 단계에서 연결합니다.", Toast.LENGTH_SHORT).show();
    }

    /**
     * 수납 청구서 목록 화면으로 이동합니다.
     */
    private void openTuitionInvoices() {
        startActivity(new Intent(this, TuitionInvoiceListActivity.class));
    }
}
