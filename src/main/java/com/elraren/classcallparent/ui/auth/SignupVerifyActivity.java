/*
 * Runs the last step of parent signup, which is phone verification by SMS code. It reads the
 * signup details and consent flags from the launching Intent, lets the user resend the code, and
 * checks a six-digit code with the server to get a verify session key. That key is then passed to
 * the signup endpoint that matches authMode: email, or one of three social providers. Every
 * request is an enqueued Retrofit call that toggles setLoading. On success, the token and parent
 * profile are saved in ParentPrefs, the first child is selected, and MainActivity replaces the
 * whole task.
 */
package com.elraren.classcallparent.ui.auth;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.ParentAuthResponse;
import com.elraren.classcallparent.model.ParentAuthSendOtpRequest;
import com.elraren.classcallparent.model.ParentAuthSendOtpResponse;
import com.elraren.classcallparent.model.ParentAuthVerifyOtpRequest;
import com.elraren.classcallparent.model.ParentAuthVerifyOtpResponse;
import com.elraren.classcallparent.model.ParentChildProfileDto;
import com.elraren.classcallparent.model.ParentSignupEmailRequest;
import com.elraren.classcallparent.model.ParentSignupGoogleRequest;
import com.elraren.classcallparent.model.ParentSignupKakaoRequest;
import com.elraren.classcallparent.model.ParentSignupNaverRequest;
import com.elraren.classcallparent.pref.ParentPrefs;
import com.elraren.classcallparent.ui.main.MainActivity;
import com.elraren.classcallparent.util.SystemInsetsUtil;

import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignupVerifyActivity extends AppCompatActivity {

    /**
     * Built in onCreate from ApiClient and shared by every network call in the activity.
     */
    private ParentApiService api;
    /**
     * Receives the auth token, parent profile and child selection once signup succeeds.
     */
    private ParentPrefs prefs;

    private TextView txtPhoneInfo;
    private EditText edtVerifyCode;
    private TextView btnResendCode;
    private TextView btnCompleteSignup;
    private ProgressBar progressBar;

    /**
     * name, email and password are read and sent only on the email path; social paths check and
     * send only phone and the signup session token.
     */
    private String name;
    private String phone;
    private String email;
    private String password;
    /**
     * Any value other than google, kakao or naver takes the email branch in every mode check
     * below, and that branch is the default.
     */
    private String authMode = "email";
    /**
     * Required and sent only in social modes; it may be null in email mode because the email path
     * never reads it.
     */
    private String signupSessionToken = "";

    /**
     * terms, privacy and thirdparty must all be true or onCreate closes the screen; location,
     * sensitive and the two marketing flags are forwarded as given.
     */
    private boolean termsRequired;
    private boolean privacyRequired;
    private boolean locationRequired;
    private boolean sensitiveRequired;
    private boolean thirdpartyRequired;
    private boolean marketingData;
    private boolean marketingReceive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_verify);
        SystemInsetsUtil.applySafeArea(this);

        api = ApiClient.get(this).create(ParentApiService.class);
        prefs = new ParentPrefs(this);

        name = getIntent().getStringExtra("extra_name");
        phone = getIntent().getStringExtra("extra_phone");
        email = getIntent().getStringExtra("extra_email");
        password = getIntent().getStringExtra("extra_password");

        String intentAuthMode = getIntent().getStringExtra("extra_auth_mode");
        // A missing or empty extra falls back to email mode, so a bare launch is treated as an
        // email signup.
        authMode = TextUtils.isEmpty(intentAuthMode) ? "email" : intentAuthMode;

        signupSessionToken = getIntent().getStringExtra("extra_signup_session_token");

        termsRequired = getIntent().getBooleanExtra("extra_terms_required", false);
        privacyRequired = getIntent().getBooleanExtra("extra_privacy_required", false);
        locationRequired = getIntent().getBooleanExtra("extra_location_required", false);
        sensitiveRequired = getIntent().getBooleanExtra("extra_sensitive_required", false);
        thirdpartyRequired = getIntent().getBooleanExtra("extra_thirdparty_required", false);
        marketingData = getIntent().getBooleanExtra("extra_marketing_data", false);
        marketingReceive = getIntent().getBooleanExtra("extra_marketing_receive", false);

        // Closes the screen before any view is bound if any of the three mandatory consents is
        // missing; no network call is made in that case.
        if (!termsRequired || !privacyRequired || !thirdpartyRequired) {
            Toast.makeText(this, "필수 약관 동의 정보가 없습니다. 다시 진행해주세요.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The required inputs depend on the mode: social signup needs phone plus session token,
        // while email signup needs name, phone, email and password.
        if (isSocialSignup()) {
            String label = authModeLabel();

            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(signupSessionToken)) {
                Toast.makeText(this, label + " 회원가입 정보가 없습니다. 다시 진행해주세요.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else {
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                Toast.makeText(this, "회원가입 정보가 없습니다. 다시 진행해주세요.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        // Views are bound only after validation passes, because every early-exit path above
        // returns before reaching here.
        txtPhoneInfo = findViewById(R.id.txtPhoneInfo);
        edtVerifyCode = findViewById(R.id.edtVerifyCode);
        btnResendCode = findViewById(R.id.btnResendCode);
        btnCompleteSignup = findViewById(R.id.btnCompleteSignup);
        progressBar = findViewById(R.id.progressBar);

        txtPhoneInfo.setText(phone + " 로 받은 인증번호를 입력해주세요.");

        // Both buttons call into the same api. setLoading disables them while a call is running,
        // so taps cannot start overlapping requests.
        btnResendCode.setOnClickListener(v -> resendOtp());
        btnCompleteSignup.setOnClickListener(v -> verifyAndSignup());

        // Runs last so the title matches the authMode that was already resolved above.
        applyModeTitle();
    }

    /**
     * Shows the spinner and disables both buttons together. Each callback that ends a request flow
     * must call this with false, or the screen stays locked.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnResendCode.setEnabled(!loading);
        btnCompleteSignup.setEnabled(!loading);
    }

    /**
     * Used only for the onCreate input check; later branches compare authMode directly, so a new
     * provider must be added in each of those places.
     */
    private boolean isSocialSignup() {
        return "google".equals(authMode)
                || "kakao".equals(authMode)
                || "naver".equals(authMode);
    }

    /**
     * Provides the provider name used in the onCreate error toast; any unknown mode is labelled as
     * email.
     */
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

    /**
     * Requests a fresh code with the same "parent_signup" purpose string that verifyAndSignup
     * sends, so both calls refer to the same signup flow.
     */
    private void resendOtp() {
        setLoading(true);

        api.sendParentOtp(new ParentAuthSendOtpRequest(phone, "parent_signup"))
                .enqueue(new Callback<ParentAuthSendOtpResponse>() {
                    @Override
                    public void onResponse(Call<ParentAuthSendOtpResponse> call, Response<ParentAuthSendOtpResponse> response) {
                        setLoading(false);

                        ParentAuthSendOtpResponse body = response.body();

                        // Success needs an HTTP 2xx, a parsed body and body.ok; a 2xx with ok
                        // false still counts as failure.
                        if (response.isSuccessful() && body != null && body.ok) {
                            Toast.makeText(SignupVerifyActivity.this, "인증번호를 다시 전송했습니다.", Toast.LENGTH_SHORT).show();
                        } else {
                            // A server message that is null or only whitespace is replaced by a
                            // generic resend-failure text.
                            String message = body != null && body.message != null && !body.message.trim().isEmpty()
                                    ? body.message
                                    : "재전송 실패";

                            Toast.makeText(SignupVerifyActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ParentAuthSendOtpResponse> call, Throwable t) {
                        setLoading(false);
                        Toast.makeText(SignupVerifyActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void verifyAndSignup() {
        // The input is trimmed, then must be exactly six ASCII digits. For example, " 123456 "
        // passes, while "12345" or "12a456" is rejected locally with no request sent.
        String code = edtVerifyCode.getText().toString().trim();

        if (!code.matches("^\\d{6}$")) {
            Toast.makeText(this, "인증번호 6자리를 입력해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        setLoading(true);

        ParentAuthVerifyOtpRequest request = new ParentAuthVerifyOtpRequest(
                phone,
                code,
                "parent_signup"
        );

        api.verifyParentOtp(request).enqueue(new Callback<ParentAuthVerifyOtpResponse>() {
            @Override
            public void onResponse(Call<ParentAuthVerifyOtpResponse> call, Response<ParentAuthVerifyOtpResponse> response) {
                // Retrofit returns null from body() for non-2xx responses, so the null check also
                // covers HTTP errors.
                ParentAuthVerifyOtpResponse body = response.body();

                // A response that reports ok but has no verifySessionKey is still failure, because
                // every signup request below needs that key.
                if (!response.isSuccessful() || body == null || !body.ok || body.verifySessionKey == null) {
                    // Loading is cleared only on failure here. On success it stays on through the
                    // chained signup call, whose callbacks clear it.
                    setLoading(false);

                    // Message precedence is a non-blank message, then a non-blank error code, then
                    // a generic verification-failure text.
                    String message = body != null && body.message != null && !body.message.trim().isEmpty()
                            ? body.message
                            : body != null && body.error != null && !body.error.trim().isEmpty()
                            ? body.error
                            : "인증 실패";

                    Toast.makeText(SignupVerifyActivity.this, message, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Sends the one-time session key to the signup call for the current mode; unknown
                // modes use the email signup.
                if ("google".equals(authMode)) {
                    signupWithGoogle(body.verifySessionKey);

                } else if ("kakao".equals(authMode)) {
                    signupWithKakao(body.verifySessionKey);

                } else if ("naver".equals(authMode)) {
                    signupWithNaver(body.verifySessionKey);

                } else {
                    signupWithVerifiedPhone(body.verifySessionKey);
                }
            }

            @Override
            public void onFailure(Call<ParentAuthVerifyOtpResponse> call, Throwable t) {
                setLoading(false);
                Toast.makeText(SignupVerifyActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Social signup sends the signup session token, phone and verify key instead of name, email
     * and password, plus every consent flag and device metadata.
     */
    private void signupWithGoogle(String verifySessionKey) {
        ParentSignupGoogleRequest request = new ParentSignupGoogleRequest();

        request.signup_session_token = signupSessionToken;
        request.phone = phone;
        request.verify_session_key = verifySessionKey;

        request.terms_required_agreed = termsRequired;
        request.privacy_required_agreed = privacyRequired;
        request.location_required_agreed = locationRequired;
        request.sensitive_required_agreed = sensitiveRequired;
        request.thirdparty_required_agreed = thirdpartyRequired;
        request.marketing_data_agreed = marketingData;
        request.marketing_receive_agreed = marketingReceive;

        request.device_platform = "android";
        request.device_model = Build.MODEL;
        request.app_version = getAppVersion();
        // The push token is always sent as an empty string from this screen.
        request.fcm_token = "";

        api.signupGoogle(request).enqueue(new Callback<ParentAuthResponse>() {
            @Override
            public void onResponse(Call<ParentAuthResponse> call, Response<ParentAuthResponse> response) {
                setLoading(false);
                ParentAuthResponse body = response.body();

                // Success also needs non-null parent and token, because saveAuthAndGoMain reads
                // body.parent.id and stores body.token directly.
                if (response.isSuccessful() && body != null && body.ok && body.parent != null && body.token != null) {
                    Toast.makeText(SignupVerifyActivity.this, "구글 회원가입이 완료되었습니다.", Toast.LENGTH_SHORT).show();
                    saveAuthAndGoMain(body);
                    return;
                }

                // Non-2xx responses have a null body, so the message comes from the raw error body
                // through getAuthErrorMessage.
                Toast.makeText(
                        SignupVerifyActivity.this,
                        getAuthErrorMessage(response, body, "구글 회원가입 실패"),
                        Toast.LENGTH_SHORT
                ).show();
            }

            @Override
            public void onFailure(Call<ParentAuthResponse> call, Throwable t) {
                setLoading(false);
                Toast.makeText(SignupVerifyActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same request shape and response handling as signupWithGoogle; only the request class,
     * endpoint and toast text differ.
     */
    private void signupWithKakao(String verifySessionKey) {
        ParentSignupKakaoRequest request = new ParentSignupKakaoRequest();

        request.signup_session_token = signupSessionToken;
        request.phone = phone;
        request.verify_session_key = verifySessionKey;

        request.terms_required_agreed = termsRequired;
        request.privacy_required_agreed = privacyRequired;
        request.location_required_agreed = locationRequired;
        request.sensitive_required_agreed = sensitiveRequired;
        request.thirdparty_required_agreed = thirdpartyRequired;
        request.marketing_data_agreed = marketingData;
        request.marketing_receive_agreed = marketingReceive;

        request.device_platform = "android";
        request.device_model = Build.MODEL;
        request.app_version = getAppVersion();
        request.fcm_token = "";

        api.signupKakao(request).enqueue(new Callback<ParentAuthResponse>() {
            @Override
            public void onResponse(Call<ParentAuthResponse> call, Response<ParentAuthResponse> response) {
                setLoading(false);
                ParentAuthResponse body = response.body();

                if (response.isSuccessful() && body != null && body.ok && body.parent != null && body.token != null) {
                    Toast.makeText(SignupVerifyActivity.this, "카카오 회원가입이 완료되었습니다.", Toast.LENGTH_SHORT).show();
                    saveAuthAndGoMain(body);
                    return;
                }

                Toast.makeText(
                        SignupVerifyActivity.this,
                        getAuthErrorMessage(response, body, "카카오 회원가입 실패"),
                        Toast.LENGTH_SHORT
                ).show();
            }

            @Override
            public void onFailure(Call<ParentAuthResponse> call, Throwable t) {
                setLoading(false);
                Toast.makeText(SignupVerifyActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same request shape and response handling as signupWithGoogle; only the request class,
     * endpoint and toast text differ.
     */
    private void signupWithNaver(String verifySessionKey) {
        ParentSignupNaverRequest request = new ParentSignupNaverRequest();

        request.signup_session_token = signupSessionToken;
        request.phone = phone;
        request.verify_session_key = verifySessionKey;

        request.terms_required_agreed = termsRequired;
        request.privacy_required_agreed = privacyRequired;
        request.location_required_agreed = locationRequired;
        request.sensitive_required_agreed = sensitiveRequired;
        request.thirdparty_required_agreed = thirdpartyRequired;
        request.marketing_data_agreed = marketingData;
        request.marketing_receive_agreed = marketingReceive;

        request.device_platform = "android";
        request.device_model = Build.MODEL;
        request.app_version = getAppVersion();
        request.fcm_token = "";

        api.signupNaver(request).enqueue(new Callback<ParentAuthResponse>() {
            @Override
            public void onResponse(Call<ParentAuthResponse> call, Response<ParentAuthResponse> response) {
                setLoading(false);
                ParentAuthResponse body = response.body();

                if (response.isSuccessful() && body != null && body.ok && body.parent != null && body.token != null) {
                    Toast.makeText(SignupVerifyActivity.this, "네이버 회원가입이 완료되었습니다.", Toast.LENGTH_SHORT).show();
                    saveAuthAndGoMain(body);
                    return;
                }

                Toast.makeText(
                        SignupVerifyActivity.this,
                        getAuthErrorMessage(response, body, "네이버 회원가입 실패"),
                        Toast.LENGTH_SHORT
                ).show();
            }

            @Override
            public void onFailure(Call<ParentAuthResponse> call, Throwable t) {
                setLoading(false);
                Toast.makeText(SignupVerifyActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void applyModeTitle() {
        // Title views are optional in the layout, so they are looked up by name
        int titleId = getResources().getIdentifier("txtTitle", "id", getPackageName());
        // getIdentifier returns 0 when the layout has no such id. In that case the view stays null
        // and each setText below is skipped.
        int subTitleId = getResources().getIdentifier("txtSubTitle", "id", getPackageName());

        TextView titleView = titleId != 0 ? findViewById(titleId) : null;
        TextView subTitleView = subTitleId != 0 ? findViewById(subTitleId) : null;

        // Each social branch sets both texts and returns early; only email mode or an unknown mode
        // reaches the last two lines.
        if ("google".equals(authMode)) {
            if (titleView != null) titleView.setText("구글 회원가입 전화번호 인증");
            if (subTitleView != null) subTitleView.setText("구글 계정으로 가입을 완료하려면 문자 인증을 진행해주세요.");
            return;
        }

        if ("kakao".equals(authMode)) {
            if (titleView != null) titleView.setText("카카오 회원가입 전화번호 인증");
            if (subTitleView != null) subTitleView.setText("카카오 계정으로 가입을 완료하려면 문자 인증을 진행해주세요.");
            return;
        }

        if ("naver".equals(authMode)) {
            if (titleView != null) titleView.setText("네이버 회원가입 전화번호 인증");
            if (subTitleView != null) subTitleView.setText("네이버 계정으로 가입을 완료하려면 문자 인증을 진행해주세요.");
            return;
        }

        if (titleView != null) titleView.setText("이메일 회원가입 전화번호 인증");
        if (subTitleView != null) subTitleView.setText("문자로 받은 6자리 인증번호를 입력해주세요.");
    }

    /**
     * Email signup sends the stored name, email and password along with the verify key. The same
     * password fills password_confirm, so those two fields always match in this request.
     */
    private void signupWithVerifiedPhone(String verifySessionKey) {
        ParentSignupEmailRequest request = new ParentSignupEmailRequest();

        request.name = name;
        request.phone = phone;
        request.email = email;
        request.password = password;
        request.password_confirm = password;
        request.verify_session_key = verifySessionKey;

        request.terms_required_agreed = termsRequired;
        request.privacy_required_agreed = privacyRequired;
        request.location_required_agreed = locationRequired;
        request.sensitive_required_agreed = sensitiveRequired;
        request.thirdparty_required_agreed = thirdpartyRequired;
        request.marketing_data_agreed = marketingData;
        request.marketing_receive_agreed = marketingReceive;

        request.device_platform = "android";
        request.device_model = Build.MODEL;
        request.app_version = getAppVersion();
        request.fcm_token = "";

        api.signupEmail(request).enqueue(new Callback<ParentAuthResponse>() {
            @Override
            public void onResponse(Call<ParentAuthResponse> call, Response<ParentAuthResponse> response) {
                setLoading(false);
                ParentAuthResponse body = response.body();

                if (response.isSuccessful() && body != null && body.ok && body.parent != null && body.token != null) {
                    Toast.makeText(SignupVerifyActivity.this, "회원가입이 완료되었습니다.", Toast.LENGTH_SHORT).show();
                    saveAuthAndGoMain(body);
                    return;
                }

                Toast.makeText(
                        SignupVerifyActivity.this,
                        getAuthErrorMessage(response, body, "회원가입 실패"),
                        Toast.LENGTH_SHORT
                ).show();
            }

            @Override
            public void onFailure(Call<ParentAuthResponse> call, Throwable t) {
                setLoading(false);
                Toast.makeText(SignupVerifyActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Checks the parsed body's message, then its error, and only then reads the raw error body. A
     * successful response with ok false is reported from its own fields first.
     */
    private String getAuthErrorMessage(Response<?> response, ParentAuthResponse body, String fallback) {
        if (body != null) {
            if (body.message != null && !body.message.trim().isEmpty()) {
                return body.message;
            }

            if (body.error != null && !body.error.trim().isEmpty()) {
                return body.error;
            }
        }

        return extractErrorMessage(response, fallback);
    }

    /**
     * Reads the raw error body as JSON. optString returns an empty string for a missing key, so
     * the checks below fall through cleanly.
     */
    private String extractErrorMessage(Response<?> response, String fallback) {
        try {
            if (response.errorBody() != null) {
                // ResponseBody.string() consumes the stream, so this raw text is read once and
                // everything else is taken from the parsed object.
                String raw = response.errorBody().string();

                JSONObject json = new JSONObject(raw);
                String message = json.optString("message");

                if (!TextUtils.isEmpty(message)) {
                    return message;
                }

                String error = json.optString("error");

                // Known error codes get fixed user-facing texts. For example,
                // {"error":"duplicate_email"} gives the email-in-use text, while {"error":"x"}
                // returns "x" as is.
                if ("duplicate_phone".equals(error)) {
                    return "이미 가입된 전화번호입니다.";
                }

                if ("duplicate_email".equals(error)) {
                    return "이미 사용 중인 이메일입니다.";
                }

                if (!TextUtils.isEmpty(error)) {
                    return error;
                }
            }
        } catch (Exception ignored) {
        }

        return fallback;
    }

    private void saveAuthAndGoMain(ParentAuthResponse body) {
        // Nullable profile fields and expiresAt are stored as empty strings, while token and
        // parent id are passed as received.
        prefs.saveAuth(
                body.token,
                body.parent.id,
                body.parent.name != null ? body.parent.name : "",
                body.parent.phone != null ? body.parent.phone : "",
                body.parent.email != null ? body.parent.email : "",
                body.expiresAt != null ? body.expiresAt : ""
        );

        // Runs before MainActivity starts so the child selection is already stored when the next
        // screen opens.
        applyChildSelection(body.childProfiles);

        Intent intent = new Intent(SignupVerifyActivity.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes the signup screens from the back stack, so Back from
        // MainActivity does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void applyChildSelection(List<ParentChildProfileDto> children) {
        // A null or empty list clears any stored selection, so no child chosen earlier is kept for
        // this account.
        if (children == null || children.isEmpty()) {
            prefs.clearSelectedChild();
            return;
        }

        // With several children, the first one in server order is selected by default.
        ParentChildProfileDto child = children.get(0);

        prefs.setSelectedChild(child.id, child.name != null ? child.name : "");
    }

    /**
     * Returns the installed versionName, or "1.0" when the lookup throws or versionName is null.
     */
    private String getAppVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (Exception ignored) {
        }

        return "1.0";
    }
}
