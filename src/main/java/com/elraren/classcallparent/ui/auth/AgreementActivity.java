/*
 * Runs the sign-up consent screen that collects four required and two optional agreements before
 * forwarding the user to SignupActivity. Six individual check boxes and an "agree to all" box
 * share the syncingChecks flag, which mutes their listeners while code changes checks, so one user
 * tap never cascades into repeated updates. After every change the all-agree box is re-derived and
 * the Next button is enabled only when the required boxes are checked. On Next, the optional
 * marketing choices are settled, possibly through a dialog, and openSignup copies the consent
 * flags and the incoming auth extras into the signup Intent.
 */
package com.elraren.classcallparent.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.elraren.classcallparent.R;
import com.elraren.classcallparent.util.SystemInsetsUtil;

public class AgreementActivity extends AppCompatActivity {
    /**
     * Intent extra keys used in both directions: auth mode, session token and prefill values are
     * read from the launching Intent and copied forward, while the consent flags and version are
     * written only into the Intent for SignupActivity.
     */
    public static final String EXTRA_AGREEMENT_VERSION = "extra_agreement_version";
    public static final String EXTRA_AUTH_MODE = "extra_auth_mode";
    public static final String EXTRA_TERMS_REQUIRED = "extra_terms_required";
    public static final String EXTRA_PRIVACY_REQUIRED = "extra_privacy_required";
    public static final String EXTRA_LOCATION_REQUIRED = "extra_location_required";
    public static final String EXTRA_SENSITIVE_REQUIRED = "extra_sensitive_required";
    public static final String EXTRA_THIRDPARTY_REQUIRED = "extra_thirdparty_required";
    public static final String EXTRA_MARKETING_DATA = "extra_marketing_data";
    public static final String EXTRA_MARKETING_RECEIVE = "extra_marketing_receive";
    public static final String EXTRA_PREFILL_NAME = "extra_prefill_name";
    public static final String EXTRA_PREFILL_EMAIL = "extra_prefill_email";
    public static final String EXTRA_PREFILL_PHOTO_URL = "extra_prefill_photo_url";
    public static final String EXTRA_SIGNUP_SESSION_TOKEN = "extra_signup_session_token";

    /**
     * Sent unchanged as EXTRA_AGREEMENT_VERSION, so the receiving side can record which text
     * version the user accepted.
     */
    private static final String AGREEMENT_VERSION = "2026-05-31";
    /**
     * Both names are compile-time constants, so the Java compiler inlines them into the agreement
     * texts below and their values are ready however the static fields are ordered.
     */
    private static final String COMPANY_NAME = "예시컴퍼니";
    private static final String SERVICE_NAME = "마이딩동";

    /**
     * Mirrors the six boxes below: it is checked only when every one of them is checked, including
     * the two optional marketing boxes.
     */
    private CheckBox chkAllAgree;
    private CheckBox chkAge14;
    private CheckBox chkTerms;
    private CheckBox chkPrivacy;
    private CheckBox chkThirdparty;
    private CheckBox chkMarketingData;
    private CheckBox chkMarketingReceive;
    /**
     * A TextView used as the Next button; its enabled state and alpha are driven by
     * updateNextButtonState.
     */
    private TextView btnNext;

    // Suppresses listener reactions while checks are changed programmatically
    private boolean syncingChecks = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        SystemInsetsUtil.applySafeArea(this);

        chkAllAgree = findViewById(R.id.chkAllAgree);
        chkAge14 = findViewById(R.id.chkAge14);
        chkTerms = findViewById(R.id.chkTerms);
        chkPrivacy = findViewById(R.id.chkPrivacy);
        chkThirdparty = findViewById(R.id.chkThirdparty);
        chkMarketingData = findViewById(R.id.chkMarketingData);
        chkMarketingReceive = findViewById(R.id.chkMarketingReceive);

        // Back simply closes this screen, so no consent state is carried anywhere.
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // btnNext must be assigned before bindCheckBoxes and updateNextButtonState run, because
        // the check listeners update it.
        btnNext = findViewById(R.id.btnAgreementNext);
        btnNext.setOnClickListener(v -> proceed());

        bindAgreementButtons();
        bindCheckBoxes();
        applyModeTitle();
        // Sets the initial Next state from whatever check state the layout starts with, since no
        // listener fires until a box changes.
        updateNextButtonState();
    }

    /**
     * Terms text is reachable from both its row button and the inline link; the inline privacy
     * link opens the full policy text, not the shorter consent text that the privacy row shows.
     */
    private void bindAgreementButtons() {
        findViewById(R.id.btnViewTerms).setOnClickListener(v -> showAgreementDialog("이용약관", TERMS_TEXT));
        findViewById(R.id.btnViewPrivacy).setOnClickListener(v -> showAgreementDialog("개인정보 수집·이용 동의", PRIVACY_TEXT));
        findViewById(R.id.btnViewThirdparty).setOnClickListener(v -> showAgreementDialog("개인정보 제3자 제공 동의", THIRD_PARTY_TEXT));
        findViewById(R.id.btnViewMarketingData).setOnClickListener(v -> showAgreementDialog("마케팅 목적 개인정보 이용 동의", MARKETING_DATA_TEXT));
        findViewById(R.id.btnViewMarketingReceive).setOnClickListener(v -> showAgreementDialog("광고성 정보 수신 동의", MARKETING_RECEIVE_TEXT));

        findViewById(R.id.txtTermsLink).setOnClickListener(v -> showAgreementDialog("이용약관", TERMS_TEXT));
        findViewById(R.id.txtPrivacyLink).setOnClickListener(v -> showAgreementDialog("개인정보 처리방침", PRIVACY_POLICY_TEXT));
    }

    private void bindCheckBoxes() {
        // Toggling all-agree pushes its value to all six boxes, optional ones included.
        chkAllAgree.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Returns when syncAllAgreeState is setting this box, otherwise unchecking one item
            // would clear every other box as well.
            if (syncingChecks) return;
            setAllAgreementChecks(isChecked);
        });

        // One listener serves all six boxes and tells them apart by view id only for the two
        // marketing rules.
        CompoundButton.OnCheckedChangeListener individualListener = (buttonView, isChecked) -> {
            if (syncingChecks) return;

            // Receiving marketing messages requires consent to marketing data use
            if (buttonView.getId() == R.id.chkMarketingReceive && isChecked) {
                if (!chkMarketingData.isChecked()) {
                    // The flag stops chkMarketingData's own listener from running for this forced
                    // change; the sync calls at the end of this listener still cover it.
                    syncingChecks = true;
                    chkMarketingData.setChecked(true);
                    syncingChecks = false;
                }
            }

            // The reverse rule: withdrawing marketing-data consent also withdraws message consent,
            // so receive is never left checked without data.
            if (buttonView.getId() == R.id.chkMarketingData && !isChecked) {
                if (chkMarketingReceive.isChecked()) {
                    syncingChecks = true;
                    chkMarketingReceive.setChecked(false);
                    syncingChecks = false;
                }
            }

            // For example, with all seven boxes checked, unchecking chkTerms lands here,
            // allChecked becomes false and all-agree is quietly unchecked, while Next becomes
            // disabled because a required box is now off.
            syncAllAgreeState();
            updateNextButtonState();
        };

        chkAge14.setOnCheckedChangeListener(individualListener);
        chkTerms.setOnCheckedChangeListener(individualListener);
        chkPrivacy.setOnCheckedChangeListener(individualListener);
        chkThirdparty.setOnCheckedChangeListener(individualListener);
        chkMarketingData.setOnCheckedChangeListener(individualListener);
        chkMarketingReceive.setOnCheckedChangeListener(individualListener);
    }

    /**
     * Sets every box under the flag, so the six individual listeners return early, then runs the
     * sync and button update a single time for the whole batch.
     */
    private void setAllAgreementChecks(boolean checked) {
        syncingChecks = true;
        chkAge14.setChecked(checked);
        chkTerms.setChecked(checked);
        chkPrivacy.setChecked(checked);
        chkThirdparty.setChecked(checked);
        chkMarketingData.setChecked(checked);
        chkMarketingReceive.setChecked(checked);
        syncingChecks = false;
        // All-agree already holds the requested value at this point, so the sync normally finds
        // nothing to change; it runs here to keep the rule in one place.
        syncAllAgreeState();
        updateNextButtonState();
    }

    private void applyModeTitle() {
        // A missing extra yields null, which matches none of the three provider strings and falls
        // to the generic title.
        String mode = getIntent().getStringExtra(EXTRA_AUTH_MODE);
        TextView title = findViewById(R.id.txtTitle);
        TextView subTitle = findViewById(R.id.txtSubTitle);

        if ("google".equals(mode)) {
            title.setText("구글 회원가입");
            subTitle.setText("구글 계정으로 마이딩동 가입을 계속하려면 아래 약관에 동의해주세요.");
        } else if ("kakao".equals(mode)) {
            title.setText("카카오 회원가입");
            subTitle.setText("카카오 계정으로 마이딩동 가입을 계속하려면 아래 약관에 동의해주세요.");
        } else if ("naver".equals(mode)) {
            title.setText("네이버 회원가입");
            subTitle.setText("네이버 계정으로 마이딩동 가입을 계속하려면 아래 약관에 동의해주세요.");
        } else {
            title.setText("회원가입");
            subTitle.setText("마이딩동 학부모앱 이용을 위해 필요한 약관을 확인해주세요.");
        }
    }

    /**
     * The required check is repeated here as well as gating the button, so proceed never opens
     * sign-up with a required box off.
     */
    private void proceed() {
        if (!areRequiredAgreementsChecked()) {
            Toast.makeText(this, "필수 약관에 모두 동의해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean marketingData = chkMarketingData.isChecked();
        boolean marketingReceive = chkMarketingReceive.isChecked();

        // When neither optional box is checked, the user is offered marketing consent once more;
        // either button continues to sign-up, so declining never blocks registration.
        if (!marketingData && !marketingReceive) {
            new AlertDialog.Builder(this)
                    .setTitle("혜택·소식 수신")
                    .setMessage("마이딩동의 새 기능, 이벤트, 혜택 알림을 받아보시겠어요? 선택 동의이므로 동의하지 않아도 가입할 수 있습니다.")
                    .setNegativeButton("동의하지 않고 계속", (dialog, which) -> openSignup(false, false))
                    .setPositiveButton("수신 동의하고 계속", (dialog, which) -> {
                        // These setChecked calls run outside the flag, so the normal listeners
                        // fire and refresh the all-agree box and button state before leaving the
                        // screen.
                        chkMarketingData.setChecked(true);
                        chkMarketingReceive.setChecked(true);
                        openSignup(true, true);
                    })
                    .show();
            return;
        }

        // Keeps the pair consistent in the values sent: message consent implies data-use consent,
        // matching the listener rule above.
        if (marketingReceive && !marketingData) {
            chkMarketingData.setChecked(true);
            marketingData = true;
        }

        openSignup(marketingData, marketingReceive);
    }

    /**
     * The four required items; the two marketing boxes never affect whether the user can proceed.
     */
    private boolean areRequiredAgreementsChecked() {
        return chkAge14.isChecked()
                && chkTerms.isChecked()
                && chkPrivacy.isChecked()
                && chkThirdparty.isChecked();
    }

    /**
     * Recomputes all-agree from all six boxes and writes it only when it differs, so an unchanged
     * state triggers no listener at all.
     */
    private void syncAllAgreeState() {
        boolean allChecked = chkAge14.isChecked()
                && chkTerms.isChecked()
                && chkPrivacy.isChecked()
                && chkThirdparty.isChecked()
                && chkMarketingData.isChecked()
                && chkMarketingReceive.isChecked();

        if (chkAllAgree.isChecked() != allChecked) {
            // The flag keeps the all-agree listener from calling setAllAgreementChecks and
            // overwriting the individual choices.
            syncingChecks = true;
            chkAllAgree.setChecked(allChecked);
            syncingChecks = false;
        }
    }

    private void updateNextButtonState() {
        // Guards calls made before btnNext is found in onCreate.
        if (btnNext == null) return;
        boolean enabled = areRequiredAgreementsChecked();
        btnNext.setEnabled(enabled);
        // Disabled state is also shown visually by dimming to 55% opacity, since the TextView has
        // no built-in disabled look here.
        btnNext.setAlpha(enabled ? 1.0f : 0.55f);
    }

    /**
     * Builds the dialog body in code: a padded TextView inside a ScrollView, so long agreement
     * texts can scroll instead of being clipped.
     */
    private void showAgreementDialog(String title, String message) {
        TextView textView = new TextView(this);
        // Padding is converted from dp to pixels; at a density of 2.0, dp(20) gives 40 px on each
        // side.
        int padding = dp(20);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(message);
        textView.setTextSize(14);
        textView.setTextColor(0xFF374151);
        textView.setLineSpacing(dp(3), 1.0f);

        ScrollView scrollView = new ScrollView(this);
        // MATCH_PARENT width wraps the text to the dialog, and WRAP_CONTENT height lets the text
        // grow taller than the screen so the ScrollView has content to scroll.
        scrollView.addView(textView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(scrollView)
                .setPositiveButton("확인", null)
                .show();
    }

    /**
     * Assembles the Intent for SignupActivity from fixed required-consent flags, the two marketing
     * choices and the extras received from the launching Intent.
     */
    private void openSignup(boolean marketingData, boolean marketingReceive) {
        Intent input = getIntent();
        Intent intent = new Intent(this, SignupActivity.class);
        intent.putExtra(EXTRA_AGREEMENT_VERSION, AGREEMENT_VERSION);
        // Required flags are written as true unconditionally, which holds because every path here
        // has passed areRequiredAgreementsChecked.
        intent.putExtra(EXTRA_TERMS_REQUIRED, true);
        intent.putExtra(EXTRA_PRIVACY_REQUIRED, true);
        // Location and sensitive-data consent are always sent as false; this screen has no boxes
        // for them.
        intent.putExtra(EXTRA_LOCATION_REQUIRED, false);
        intent.putExtra(EXTRA_SENSITIVE_REQUIRED, false);
        intent.putExtra(EXTRA_THIRDPARTY_REQUIRED, true);
        intent.putExtra(EXTRA_MARKETING_DATA, marketingData);
        intent.putExtra(EXTRA_MARKETING_RECEIVE, marketingReceive);
        // Auth mode, session token and prefill values pass through unchanged; an absent input
        // extra becomes a null extra on the new Intent.
        intent.putExtra(EXTRA_AUTH_MODE, input.getStringExtra(EXTRA_AUTH_MODE));
        intent.putExtra(EXTRA_SIGNUP_SESSION_TOKEN, input.getStringExtra(EXTRA_SIGNUP_SESSION_TOKEN));
        intent.putExtra(EXTRA_PREFILL_NAME, input.getStringExtra(EXTRA_PREFILL_NAME));
        intent.putExtra(EXTRA_PREFILL_EMAIL, input.getStringExtra(EXTRA_PREFILL_EMAIL));
        intent.putExtra(EXTRA_PREFILL_PHOTO_URL, input.getStringExtra(EXTRA_PREFILL_PHOTO_URL));
        // This screen is not finished, so Back from sign-up returns here with the checks as the
        // user left them.
        startActivity(intent);
    }

    /**
     * Converts dp to pixels with rounding; for example 3 dp at density 2.625 is 7.875, which
     * rounds to 8 px.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Joins its arguments with newline separators, so an empty string argument produces a blank
     * line between paragraphs.
     */
    private static String lines(String... lineValues) {
        StringBuilder sb = new StringBuilder();
        for (String line : lineValues) sb.append(line).append('\n');
        // trim removes the trailing newline left after the last line; for example lines("a", "",
        // "b") builds "a\n\nb\n" and returns "a\n\nb".
        return sb.toString().trim();
    }
    /**
     * Built once during class initialization through lines(), so every dialog opening reuses the
     * same string instead of rebuilding it.
     */
    private static final String TERMS_TEXT = lines(
            "고객님께서는 " + SERVICE_NAME + " 이용약관에 동의하지 않을 수 있습니다. 다만 본 약관은 " + SERVICE_NAME + " 학부모앱 제공을 위한 필수 사항이므로 동의하지 않을 경우 회원가입 및 서비스 이용이 제한될 수 있습니다.",
            "",
            "제1조 목적",
            "본 약관은 " + COMPANY_NAME + "(이하 ‘회사’)가 제공하는 " + SERVICE_NAME + " 학부모앱 및 관련 서비스(이하 ‘서비스’)의 이용과 관련하여 회사와 학부모 회원 사이의 권리, 의무, 책임사항 및 기타 필요한 사항을 정함을 목적으로 합니다.",
            "",
            "제2조 용어의 정의",
            "1. ‘서비스’란 학원 공지, 출결·등원·하원 관련 알림, 결석·보강·상담 신청, 메시지, 학생 연결 및 이에 부수되는 모바일 앱 서비스를 말합니다.",
            "2. ‘학부모 회원’이란 본 약관에 동의하고 회사가 정한 절차에 따라 가입하여 학생과 연결된 보호자 또는 학부모를 말합니다.",
            "3. ‘학원회원’이란 회사와 이용계약을 체결하고 " + SERVICE_NAME + "를 통해 학생, 선생님, 학부모, 공지, 출결, 메시지 등을 관리하는 학원 또는 교육기관을 말합니다.",
            "4. ‘학생’이란 학원회원이 등록하거나 학부모 회원과 연결된 자녀 또는 보호 대상 학생을 말합니다.",
            "5. ‘콘텐츠’란 서비스에서 입력·전송·게시되는 문자, 이미지, 알림, 메시지, 신청 내역, 출결 관련 정보 등을 말합니다.",
            "",
            "제3조 약관의 효력 및 변경",
            "1. 본 약관은 회원가입 화면에서 학부모 회원이 동의함으로써 효력이 발생합니다.",
            "2. 회사는 관련 법령을 위반하지 않는 범위에서 약관을 변경할 수 있으며, 중요한 변경사항은 앱 화면, 공지, 알림 등으로 안내합니다.",
            "3. 학부모 회원이 변경 약관에 동의하지 않는 경우 서비스 이용을 중단하고 탈퇴를 요청할 수 있습니다.",
            "",
            "제4조 회원가입 및 학생 연결",
            "1. 학부모 회원은 본인 정보를 정확하게 입력해야 하며, 타인의 정보를 도용하거나 허위 정보를 입력해서는 안 됩니다.",
            "2. 학생 연결은 학원회원이 등록한 정보, 초대, 인증 절차 또는 회사가 정한 방식에 따라 진행될 수 있습니다.",
            "3. 연결된 학생 정보가 실제와 다르거나 권한이 없는 학생과 연결된 경우 회사 또는 학원회원은 연결을 해제하거나 이용을 제한할 수 있습니다.",
            "",
            "제5조 계정 관리",
            "1. 학부모 회원의 계정 및 인증수단 관리 책임은 회원에게 있습니다.",
            "2. 회원은 계정을 제3자에게 양도, 대여, 공유하거나 타인이 이용하게 해서는 안 됩니다.",
            "3. 계정 도용 또는 무단 사용이 의심되는 경우 즉시 회사 또는 학원회원에게 알려야 합니다.",
            "",
            "제6조 서비스의 제공",
            "회사는 학부모 회원에게 다음 기능의 전부 또는 일부를 제공할 수 있습니다.",
            "1. 학원 공지, 알림, 메시지 확인 기능",
            "2. 학생의 출결, 등원, 하원, 학습 관련 알림 확인 기능",
            "3. 결석, 보강, 상담, 기타 학원 운영 관련 신청 기능",
            "4. 학원회원 또는 선생님과의 소통 기능",
            "5. 서비스 이용 안내, 고객지원, 보안 및 장애 대응 기능",
            "6. 기타 회사가 추가 개발하거나 학원회원과 협의하여 제공하는 기능",
            "",
            "제7조 서비스 이용 제한",
            "회사는 다음 사유가 있는 경우 서비스의 전부 또는 일부 이용을 제한할 수 있습니다.",
            "1. 허위 정보 입력, 타인 정보 도용, 무단 학생 연결 등 부정 이용이 확인된 경우",
            "2. 학원회원과 학생의 재원 관계가 종료되었거나 학원회원이 연결 해제를 요청한 경우",
            "3. 서비스 운영을 방해하거나 다른 이용자의 권리를 침해한 경우",
            "4. 관련 법령, 본 약관 또는 앱 내 안내사항을 위반한 경우",
            "",
            "제8조 회원의 의무",
            "학부모 회원은 다음 행위를 해서는 안 됩니다.",
            "1. 타인의 개인정보, 계정, 인증정보를 도용하는 행위",
            "2. 학생, 학부모, 선생님 또는 학원회원의 권리나 명예를 침해하는 행위",
            "3. 서비스의 화면, 기능, 데이터, 콘텐츠를 회사의 동의 없이 복제·배포·판매·제공하는 행위",
            "4. 음란, 폭력, 혐오, 불법, 허위 정보 등 부적절한 내용을 전송하는 행위",
            "5. 자동화 프로그램, 비정상 접속, 보안 우회 등 서비스 운영을 방해하는 행위",
            "",
            "제9조 알림 및 정보 제공",
            "1. 회사와 학원회원은 서비스 제공에 필요한 공지, 출결, 메시지, 신청 처리 결과, 보안 안내, 약관 변경 안내 등을 앱 알림, 문자, 이메일, 서비스 화면 등으로 제공할 수 있습니다.",
            "2. 광고성 정보는 학부모 회원이 별도로 동의한 경우에만 제공됩니다. 단, 서비스 운영에 필요한 필수 안내는 수신 동의 여부와 관계없이 제공될 수 있습니다.",
            "",
            "제10조 개인정보 보호",
            "회사는 관련 법령과 개인정보 처리방침에 따라 개인정보를 보호합니다. 개인정보의 수집, 이용, 보관, 파기, 제3자 제공, 처리위탁, 정보주체 권리 행사에 관한 자세한 내용은 개인정보 처리방침 및 별도 동의서에 따릅니다.",
            "",
            "제11조 서비스 변경 및 중단",
            "1. 회사는 운영상, 기술상, 보안상 필요에 따라 서비스 기능, 화면, 제공 방식을 변경할 수 있습니다.",
            "2. 시스템 점검, 장애, 통신망 문제, 보안 대응, 천재지변 등 부득이한 사유가 있는 경우 서비스가 일시 중단될 수 있습니다.",
            "",
            "제12조 탈퇴 및 이용 종료",
            "1. 학부모 회원은 언제든지 앱 또는 고객지원 절차를 통해 탈퇴를 요청할 수 있습니다.",
            "2. 탈퇴 시 서비스 이용 권한은 종료되며, 관련 법령 또는 분쟁 대응을 위해 필요한 정보는 정해진 기간 동안 보관될 수 있습니다.",
            "3. 학생과 학원의 재원 관계가 종료되거나 학원회원이 서비스를 해지한 경우 일부 기능 이용이 제한될 수 있습니다.",
            "",
            "제13조 책임 제한",
            "회사는 회사의 고의 또는 중대한 과실이 없는 한 학부모 회원의 귀책사유, 단말기 문제, 통신망 장애, 학원회원이 입력한 정보의 오류, 회원 간 또는 회원과 학원회원 사이의 분쟁에 대해 책임이 제한될 수 있습니다.",
            "",
            "제14조 준거법 및 관할",
            "본 약관은 대한민국 법령에 따라 해석되며, 서비스 이용과 관련한 분쟁은 관련 법령에서 정한 관할 법원을 제1심 관할 법원으로 합니다.",
            "",
            "부칙",
            "본 약관은 2026-05-31부터 적용됩니다."
    );

    /**
     * Shown from the privacy row's view button; the inline privacy link uses PRIVACY_POLICY_TEXT
     * instead.
     */
    private static final String PRIVACY_TEXT = lines(
            COMPANY_NAME + "는 " + SERVICE_NAME + " 학부모앱 회원가입, 학생 연결, 학원 공지·출결·메시지 등 서비스 제공을 위해 아래와 같이 개인정보를 수집·이용합니다.",
            "",
            "1. 수집 및 이용 목적",
            "- 회원가입, 본인 확인, 계정 생성 및 관리",
            "- 학부모 회원과 학생의 연결 및 학원 소속 확인",
            "- 학원 공지, 출결·등원·하원 알림, 메시지, 상담·결석·보강 신청 등 서비스 제공",
            "- 고객문의 응대, 공지사항 전달, 장애 대응, 보안 관리",
            "- 부정 이용 방지, 계정 도용 방지, 서비스 이용 기록 관리",
            "- 서비스 품질 개선 및 통계 분석",
            "",
            "2. 수집 항목",
            "[필수] 이름, 휴대전화번호, 로그인 또는 소셜 로그인 식별정보, 가입일시, 연결 학생 정보, 학생과의 관계, 연결 학원 정보, 서비스 이용 및 알림 수신에 필요한 정보",
            "[선택 또는 기능 이용 시] 이메일, 프로필 이미지, 결석·보강·상담 신청 내용, 메시지 내용, 문의 내용, 첨부파일",
            "[자동 생성] IP주소, 접속 로그, 쿠키 또는 유사 식별자, 기기정보, OS 및 앱 버전, 푸시 토큰, 오류 기록, 보안 관련 로그",
            "",
            "3. 주소 정보 및 위치정보 안내",
            "서비스는 현재 단말기의 GPS, Wi-Fi, 기지국 등을 이용한 실시간 위치정보를 수집하지 않습니다. 학원 주소, 학생 주소, 직접 입력한 주소 등은 서비스 운영을 위한 일반 개인정보 또는 학원 정보로 처리되며, 개인위치정보 기반 서비스로 사용하지 않습니다.",
            "",
            "4. 민감정보 안내",
            "회사는 학부모앱 회원가입 및 기본 서비스 제공 과정에서 건강, 장애, 사상·신념 등 민감정보를 필수로 수집하지 않습니다. 상담 또는 메시지 입력 시 민감정보가 포함되지 않도록 주의해 주세요.",
            "",
            "5. 보유 및 이용 기간",
            "회사는 원칙적으로 회원 탈퇴, 학생 연결 해제 또는 개인정보 처리 목적 달성 시 개인정보를 지체 없이 파기합니다. 다만, 관련 법령에 따라 보존이 필요한 정보, 부정 이용 방지 및 분쟁 대응에 필요한 기록은 법령 또는 회사 정책에서 정한 기간 동안 별도 보관할 수 있습니다.",
            "",
            "6. 동의 거부 권리 및 불이익",
            "학부모 회원은 개인정보 수집 및 이용 동의를 거부할 수 있습니다. 다만 필수 개인정보 수집 및 이용에 동의하지 않을 경우 회원가입, 학생 연결 및 서비스 이용이 제한될 수 있습니다.",
            "",
            "7. 개인정보 처리방침",
            "본 동의서에 명시되지 않은 개인정보 처리에 관한 자세한 사항은 " + COMPANY_NAME + " 개인정보 처리방침에 따릅니다.",
            "",
            "부칙",
            "본 동의는 2026-05-31부터 적용됩니다."
    );

    /**
     * Opened by the third-party row, whose box is one of the four required consents.
     */
    private static final String THIRD_PARTY_TEXT = lines(
            "학부모앱은 학원과 학부모 사이의 소통을 전제로 제공되는 서비스이므로, 학생 연결과 학원 운영 기능 제공을 위해 아래와 같이 개인정보가 연결 학원에 제공될 수 있습니다.",
            "",
            "1. 제공받는 자",
            "- 학부모 회원이 학생 연결을 신청했거나 연결이 승인된 학원회원",
            "- 해당 학원회원의 대표 관리자, 선생님, 직원 등 서비스 이용 권한을 가진 담당자",
            "",
            "2. 제공 목적",
            "- 학생과 학부모 관계 확인 및 학생 연결 승인",
            "- 공지, 출결, 등원, 하원, 결석, 보강, 상담, 메시지 등 학원 운영 및 학부모 소통",
            "- 신청 내역 확인, 문의 응대, 분쟁 및 오류 처리",
            "",
            "3. 제공 항목",
            "- 학부모 회원의 이름, 휴대전화번호, 학생과의 관계",
            "- 연결 학생 정보, 연결 학원 정보, 학부모앱 계정 상태",
            "- 결석·보강·상담 신청, 메시지, 공지 확인, 알림 수신 및 서비스 이용 과정에서 생성되는 정보",
            "",
            "4. 보유 및 이용 기간",
            "- 학생 연결 해제, 학부모 회원 탈퇴, 해당 학원의 서비스 이용 종료 또는 제공 목적 달성 시까지",
            "- 단, 학원회원이 관련 법령, 학원 운영 기록 보존 또는 분쟁 대응을 위해 보관해야 하는 정보는 해당 기간 동안 보관될 수 있습니다.",
            "",
            "5. 동의 거부 권리 및 불이익",
            "학부모 회원은 개인정보 제3자 제공 동의를 거부할 수 있습니다. 다만 본 제공은 학생 연결 및 학원 소통 기능 제공에 필요한 사항이므로 동의하지 않을 경우 학부모앱 회원가입 또는 주요 서비스 이용이 제한될 수 있습니다.",
            "",
            "부칙",
            "본 동의는 2026-05-31부터 적용됩니다."
    );

    /**
     * Text for the optional data-use consent that the listener ties to message consent.
     */
    private static final String MARKETING_DATA_TEXT = lines(
            "고객님께서는 마케팅 목적 개인정보 수집·이용 동의를 거부할 수 있습니다. 본 동의는 선택사항이며, 동의하지 않더라도 회원가입, 학생 연결 및 기본 서비스 이용에는 제한이 없습니다.",
            "",
            "1. 이용 목적",
            "- 마이딩동 신규 기능, 업데이트, 이벤트, 프로모션, 혜택 안내",
            "- 서비스 활용 팁, 학원 생활 관련 정보, 만족도 조사",
            "- 서비스 개선, 이용 통계 분석, 맞춤형 안내 제공",
            "",
            "2. 이용 항목",
            "- 이름, 휴대전화번호, 이메일이 등록된 경우 이메일",
            "- 가입일, 연결 학원 정보, 서비스 이용정보, 이벤트 참여 및 문의 내역",
            "",
            "3. 보유 및 이용 기간",
            "- 회원 탈퇴 시 또는 마케팅 목적 이용 동의 철회 시까지",
            "- 관계 법령에 따라 보관이 필요한 정보는 해당 기간 동안 별도 보관될 수 있습니다.",
            "",
            "4. 동의 철회",
            "학부모 회원은 앱 설정, 고객지원 문의, 문자 수신거부, 이메일 수신거부 등 회사가 제공하는 방법으로 언제든지 동의를 철회할 수 있습니다.",
            "",
            "부칙",
            "본 동의는 2026-05-31부터 적용됩니다."
    );

    /**
     * Text for the optional message-receive consent, which cannot stay checked without data-use
     * consent.
     */
    private static final String MARKETING_RECEIVE_TEXT = lines(
            "고객님께서는 광고성 정보 수신 동의를 거부할 수 있습니다. 본 동의는 선택사항이며, 동의하지 않더라도 회원가입, 학생 연결 및 기본 서비스 이용에는 제한이 없습니다.",
            "",
            "1. 수신 목적",
            "- 마이딩동 이벤트, 혜택, 프로모션, 신규 기능, 서비스 활용 정보 안내",
            "",
            "2. 수신 방법",
            "- 앱 푸시 알림, 서비스 내 알림, SMS/LMS/MMS, 이메일, 전화 안내",
            "",
            "3. 수신 동의 철회",
            "- 학부모 회원은 앱 설정, 고객지원 문의, 문자 수신거부, 이메일 수신거부 등 회사가 제공하는 방법으로 언제든지 수신 동의를 철회할 수 있습니다.",
            "- 수신 동의 철회 후에도 서비스 이용에 필요한 필수 공지, 보안 안내, 약관 변경, 출결·공지·메시지 등 운영성 알림은 제공될 수 있습니다.",
            "- 회사는 별도의 사전 동의가 없는 한 오후 9시부터 다음 날 오전 8시까지 광고성 정보를 전송하지 않습니다.",
            "",
            "부칙",
            "본 동의는 2026-05-31부터 적용됩니다."
    );

    /**
     * Unlike the consent texts, this one is tied to no check box and is only read through the
     * inline link.
     */
    private static final String PRIVACY_POLICY_TEXT = lines(
            "1. 개인정보 처리 목적",
            COMPANY_NAME + "는 회원가입, 학생 연결, 학원 소통, 출결·공지·메시지 등 서비스 제공, 고객지원, 보안 및 부정 이용 방지를 위해 개인정보를 처리합니다.",
            "",
            "2. 처리하는 개인정보 항목",
            "이름, 휴대전화번호, 소셜 로그인 식별정보, 연결 학생 및 학원 정보, 학생과의 관계, 메시지·신청·알림 관련 정보, 접속 로그, 기기정보, 앱 버전, 푸시 토큰 등이 처리될 수 있습니다.",
            "",
            "3. 개인정보 보유 기간",
            "원칙적으로 회원 탈퇴 또는 처리 목적 달성 시 파기합니다. 다만 법령상 보존 의무가 있거나 분쟁 대응에 필요한 정보는 정해진 기간 동안 별도 보관할 수 있습니다.",
            "",
            "4. 개인정보 제3자 제공",
            "회사는 법령에 근거가 있거나 회원의 동의가 있는 경우에 한하여 개인정보를 제3자에게 제공합니다. 학부모앱의 학생 연결 및 학원 소통을 위해 연결 학원에 필요한 정보가 제공될 수 있습니다.",
            "",
            "5. 개인정보 처리위탁",
            "서비스 운영을 위해 서버 운영, 문자·푸시 발송, 고객지원, 오류 분석 등 일부 업무를 외부 서비스에 위탁할 수 있으며, 위탁 시 개인정보 보호에 필요한 조치를 취합니다.",
            "",
            "6. 정보주체의 권리",
            "회원은 개인정보 열람, 정정, 삭제, 처리정지 및 동의 철회를 요청할 수 있습니다.",
            "",
            "7. 개인정보 보호 문의",
            "개인정보 관련 문의는 " + COMPANY_NAME + " 고객지원 채널을 통해 접수할 수 있습니다."
    );
}
