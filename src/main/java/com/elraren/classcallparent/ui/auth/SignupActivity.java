/*
 * Collects a parent's name, phone, email and, for plain email signup, a password, checks them
 * locally, asks the server to send a signup OTP to the phone, and on success hands every value on
 * to SignupVerifyActivity. onCreate copies the consent flags, auth mode, session token and
 * agreement version from the launching intent into fields. It closes the screen at once if the
 * terms, privacy or third-party flag is false, and otherwise shapes the form for social or email
 * signup. The next button runs requestOtp, which validates, toggles the loading state around an
 * asynchronous sendParentOtp call, and forwards the same fields plus the entered values.
 */
package com.elraren.classcallparent.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.ParentAuthSendOtpRequest;
import com.elraren.classcallparent.model.ParentAuthSendOtpResponse;
import com.elraren.classcallparent.util.SystemInsetsUtil;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignupActivity extends AppCompatActivity {

    /**
     * Keys for the four values typed on this screen; consent, mode and prefill values travel under
     * literal string keys instead, which must match on both the sending and receiving screens.
     */
    public static final String EXTRA_NAME = "extra_name";
    public static final String EXTRA_PHONE = "extra_phone";
    public static final String EXTRA_EMAIL = "extra_email";
    public static final String EXTRA_PASSWORD = "extra_password";

    private ParentApiService api;

    private EditText edtName;
    private EditText edtPhone;
    private EditText edtEmail;
    private EditText edtPassword;
    private TextView txtPasswordLabel;
    private TextView btnNext;
    private ProgressBar progressBar;

    /**
     * Consent flags copied from the launching intent and passed on unchanged; only terms, privacy
     * and third-party are checked here, while location, sensitive and marketing are carried along
     * unchecked.
     */
    private boolean termsRequired;
    private boolean privacyRequired;
    private boolean locationRequired;
    private boolean sensitiveRequired;
    private boolean thirdpartyRequired;
    private boolean marketingData;
    private boolean marketingReceive;
    /**
     * These defaults are overwritten in onCreate by getStringExtra, which yields null for a
     * missing extra; authMode and agreementVersion get fallbacks there, but signupSessionToken may
     * stay null, which TextUtils.isEmpty treats like empty.
     */
    private String authMode = "email";
    private String signupSessionToken = "";
    private String agreementVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        SystemInsetsUtil.applySafeArea(this);

        api = ApiClient.get(this).create(ParentApiService.class);

        edtName = findViewById(R.id.edtSignupName);
        edtPhone = findViewById(R.id.edtSignupPhone);
        edtEmail = findViewById(R.id.edtSignupEmail);
        edtPassword = findViewById(R.id.edtSignupPassword);
        txtPasswordLabel = findViewById(R.id.txtSignupPasswordLabel);
        btnNext = findViewById(R.id.btnSignupNext);
        progressBar = findViewById(R.id.progressBar);

        termsRequired = getIntent().getBooleanExtra("extra_terms_required", false);
        privacyRequired = getIntent().getBooleanExtra("extra_privacy_required", false);
        locationRequired = getIntent().getBooleanExtra("extra_location_required", false);
        sensitiveRequired = getIntent().getBooleanExtra("extra_sensitive_required", false);
        thirdpartyRequired = getIntent().getBooleanExtra("extra_thirdparty_required", false);
        marketingData = getIntent().getBooleanExtra("extra_marketing_data", false);
        marketingReceive = getIntent().getBooleanExtra("extra_marketing_receive", false);
        agreementVersion = getIntent().getStringExtra("extra_agreement_version");
        authMode = getIntent().getStringExtra("extra_auth_mode");
        if (TextUtils.isEmpty(authMode)) {
            authMode = "email";
        }
        // A missing or empty agreement version falls back to a fixed version string, so a
        // non-empty value is always forwarded.
        if (TextUtils.isEmpty(agreementVersion)) {
            agreementVersion = "2026-05-31";
        }
        signupSessionToken = getIntent().getStringExtra("extra_signup_session_token");

        // finish plus return stops onCreate before the click listener is attached, so no OTP can
        // be requested without these three consents.
        if (!termsRequired || !privacyRequired || !thirdpartyRequired) {
            Toast.makeText(this, "필수 약관 동의 정보가 없습니다. 다시 진행해주세요.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Social modes carry a server session token instead of a password, so the password field
        // is cleared and hidden. A provider-supplied email is locked against editing; otherwise
        // the field stays editable, with kakao hinting that it is optional.
        if (isSocialSignup()) {
            String prefillName = getIntent().getStringExtra("extra_prefill_name");
            String prefillEmail = getIntent().getStringExtra("extra_prefill_email");
            if (!TextUtils.isEmpty(prefillName)) {
                edtName.setText(prefillName);
            }
            if (!TextUtils.isEmpty(prefillEmail)) {
                edtEmail.setText(prefillEmail);
                edtEmail.setEnabled(false);
                edtEmail.setFocusable(false);
                edtEmail.setClickable(false);
            } else {
                edtEmail.setEnabled(true);
                edtEmail.setFocusableInTouchMode(true);
                edtEmail.setClickable(true);
                edtEmail.setHint("kakao".equals(authMode) ? "이메일 선택 입력" : "이메일");
            }
            edtPassword.setText("");
            edtPassword.setVisibility(View.GONE);
            // The label is null-checked, so a layout without it still works.
            if (txtPasswordLabel != null) {
                txtPasswordLabel.setVisibility(View.GONE);
            }
            btnNext.setText("전화번호 인증하기");
        } else {
            edtPassword.setVisibility(View.VISIBLE);
            if (txtPasswordLabel != null) {
                txtPasswordLabel.setVisibility(View.VISIBLE);
            }
            btnNext.setText("전화번호 인증하기");
        }

        applyModeTitle();

        btnNext.setOnClickListener(v -> requestOtp());
    }

    /**
     * Disabling the button while a request is pending keeps a second tap from sending another OTP
     * request; both callbacks reset it.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnNext.setEnabled(!loading);
    }

    /**
     * Any other authMode, including unknown strings, counts as email signup and therefore needs a
     * password.
     */
    private boolean isSocialSignup() {
        return "google".equals(authMode) || "kakao".equals(authMode) || "naver".equals(authMode);
    }

    private String authModeLabel() {
        if ("google".equals(authMode)) {
            return "구글";
        }
        if ("kakao".equals(authMode)) {
            return "카카오";
        }
        if ("naver".equals(authMode)) {
            return "네이버";
        }
        return "이메일";
    }

    private void applyModeTitle() {
        // Views are looked up by resource name at run time, so a layout lacking txtTitle or
        // txtSubTitle yields id 0 and that text is skipped instead of throwing.
        int titleId = getResources().getIdentifier("txtTitle", "id", getPackageName());
        int subTitleId = getResources().getIdentifier("txtSubTitle", "id", getPackageName());

        TextView titleView = titleId != 0 ? findViewById(titleId) : null;
        TextView subTitleView = subTitleId != 0 ? findViewById(subTitleId) : null;

        if ("google".equals(authMode)) {
            if (titleView != null) {
                titleView.setText("구글 회원가입 전화번호 인증");
            }
            if (subTitleView != null) {
                subTitleView.setText("구글 계정으로 가입을 계속하려면 이름과 휴대전화 번호를 확인해주세요.");
            }
            return;
        }

        if ("kakao".equals(authMode)) {
            if (titleView != null) {
                titleView.setText("카카오 회원가입 전화번호 인증");
            }
            if (subTitleView != null) {
                subTitleView.setText("카카오 계정으로 가입을 계속하려면 이름과 휴대전화 번호를 확인해주세요.");
            }
            return;
        }

        if ("naver".equals(authMode)) {
            if (titleView != null) {
                titleView.setText("네이버 회원가입 전화번호 인증");
            }
            if (subTitleView != null) {
                subTitleView.setText("네이버 계정으로 가입을 계속하려면 이름과 휴대전화 번호를 확인해주세요.");
            }
            return;
        }

        if (titleView != null) {
            titleView.setText("이메일 회원가입 전화번호 인증");
        }
        if (subTitleView != null) {
            subTitleView.setText("이메일과 비밀번호 입력 후 휴대전화 번호를 인증해주세요.");
        }
    }

    /**
     * Reads the error body once, since it is a one-shot stream, and parses it as JSON. A non-empty
     * message wins, then the duplicate_phone code maps to a localized text, then any other error
     * code is shown raw. A null body, a non-JSON body or a parse failure falls back to
     * defaultMessage.
     */
    private String extractErrorMessage(Response<?> response, String defaultMessage) {
        try {
            if (response.errorBody() != null) {
                String errorText = response.errorBody().string();
                JSONObject json = new JSONObject(errorText);

                String message = json.optString("message");
                if (!TextUtils.isEmpty(message)) {
                    return message;
                }

                String error = json.optString("error");
                if ("duplicate_phone".equals(error)) {
                    return "이미 가입된 전화번호입니다.";
                }
                if (!TextUtils.isEmpty(error)) {
                    return error;
                }
            }
        } catch (Exception ignored) {
        }
        return defaultMessage;
    }

    private void requestOtp() {
        String name = edtName.getText().toString().trim();
        // The phone is reduced to digits before validation, so the checked value and the sent
        // value are the same string.
        String phone = normalizePhone(edtPhone.getText().toString());
        String email = edtEmail.getText().toString().trim();
        String password = edtPassword.getText().toString();

        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "이름을 입력해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        // A leading 0 then 8 to 10 digits, 9 to 11 in total: 010-1234-5678 becomes 01012345678 and
        // passes, while +82 10 1234 5678 becomes 821012345678 and fails because it starts with 8.
        if (!phone.matches("^0\\d{8,10}$")) {
            Toast.makeText(this, "전화번호 형식이 올바르지 않습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Email is required and must be well-formed for email, google and naver; for kakao it may
        // be empty but must be valid if entered. Any other mode skips the email check.
        if ("email".equals(authMode) || "google".equals(authMode) || "naver".equals(authMode)) {
            if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, "이메일 형식이 올바르지 않습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if ("kakao".equals(authMode)) {
            if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, "이메일 형식이 올바르지 않습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Social signup needs the session token from the intent; email signup needs a password of
        // at least 8 characters, counted untrimmed, so spaces count.
        if (isSocialSignup()) {
            if (TextUtils.isEmpty(signupSessionToken)) {
                Toast.makeText(this, authModeLabel() + " 가입 세션이 없습니다. 다시 진행해주세요.", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (password.length() < 8) {
            Toast.makeText(this, "비밀번호는 8자 이상 입력해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        setLoading(true);

        // Only the phone and a fixed purpose go to the server now; the other values wait in the
        // intent for the verify step.
        ParentAuthSendOtpRequest request = new ParentAuthSendOtpRequest(phone, "parent_signup");
        api.sendParentOtp(request).enqueue(new Callback<ParentAuthSendOtpResponse>() {
            @Override
            public void onResponse(Call<ParentAuthSendOtpResponse> call, Response<ParentAuthSendOtpResponse> response) {
                setLoading(false);

                ParentAuthSendOtpResponse body = response.body();
                // Success needs an HTTP 2xx, a parsed body and its ok flag; a 2xx with ok false
                // falls through to the error path.
                if (response.isSuccessful() && body != null && body.ok) {
                    Toast.makeText(SignupActivity.this, "인증번호를 전송했습니다.", Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(SignupActivity.this, SignupVerifyActivity.class);
                    intent.putExtra("extra_auth_mode", authMode);
                    intent.putExtra("extra_signup_session_token", signupSessionToken);
                    intent.putExtra("extra_agreement_version", agreementVersion);
                    // Prefill values are copied straight from the incoming intent, so they are
                    // null when this screen received none.
                    intent.putExtra("extra_prefill_name", getIntent().getStringExtra("extra_prefill_name"));
                    intent.putExtra("extra_prefill_email", getIntent().getStringExtra("extra_prefill_email"));
                    intent.putExtra("extra_prefill_photo_url", getIntent().getStringExtra("extra_prefill_photo_url"));
                    intent.putExtra(EXTRA_NAME, name);
                    intent.putExtra(EXTRA_PHONE, phone);
                    intent.putExtra(EXTRA_EMAIL, email);
                    intent.putExtra(EXTRA_PASSWORD, password);
                    intent.putExtra("extra_terms_required", termsRequired);
                    intent.putExtra("extra_privacy_required", privacyRequired);
                    intent.putExtra("extra_location_required", locationRequired);
                    intent.putExtra("extra_sensitive_required", sensitiveRequired);
                    intent.putExtra("extra_thirdparty_required", thirdpartyRequired);
                    intent.putExtra("extra_marketing_data", marketingData);
                    intent.putExtra("extra_marketing_receive", marketingReceive);
                    // This screen is not finished, so going back from verification returns to the
                    // filled-in form.
                    startActivity(intent);
                    return;
                }

                // Priority is body message, then body error, then whatever extractErrorMessage
                // found, then the generic text. For a non-2xx response body is null, so only the
                // error body counts; for a 2xx with ok false there is no error body, so only body
                // fields or the default apply.
                String errorMessage = extractErrorMessage(response, "인증번호 전송 실패");
                if (body != null && body.message != null && !body.message.trim().isEmpty()) {
                    errorMessage = body.message;
                } else if (body != null && body.error != null && !body.error.trim().isEmpty()) {
                    errorMessage = body.error;
                }

                Toast.makeText(SignupActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<ParentAuthSendOtpResponse> call, Throwable t) {
                // Network and conversion failures land here; loading is reset first so the user
                // can retry.
                setLoading(false);
                Toast.makeText(SignupActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Strips every non-digit, including spaces, hyphens and a plus sign; input with no digits
     * becomes an empty string, which the phone pattern rejects.
     */
    private String normalizePhone(String value) {
        return value.replaceAll("\\D+", "");
    }
}
