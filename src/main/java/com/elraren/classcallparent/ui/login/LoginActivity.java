/*
 * Sign-in screen for the parent app, offering ID/password login plus Kakao, Google and Naver
 * sign-in, with each path ending in one server call that returns a ParentAuthResponse. A response
 * carrying a token and parent is stored through ParentPrefs, the first child is selected, and
 * goMain opens MainActivity and finishes this screen. A social response that asks for signup opens
 * AgreementActivity with a signup session token, and this screen stays underneath. setLoading
 * brackets every request, and each completion path turns it off again. Naver sign-in runs on
 * main-thread flags: the SDK is initialized eagerly in onCreate, a tap either logs in at once or
 * waits for that init, and a 15-second watchdog resets the screen if the SDK never answers.
 */
package com.elraren.classcallparent.ui.login;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;
import com.kakao.sdk.user.UserApiClient;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.ParentAuthLoginRequest;
import com.elraren.classcallparent.model.ParentAuthResponse;
import com.elraren.classcallparent.model.ParentChildProfileDto;
import com.elraren.classcallparent.model.ParentGoogleLoginRequest;
import com.elraren.classcallparent.model.ParentKakaoLoginRequest;
import com.elraren.classcallparent.model.ParentNaverLoginRequest;
import com.elraren.classcallparent.pref.ParentPrefs;
import com.elraren.classcallparent.ui.auth.AgreementActivity;
import com.elraren.classcallparent.ui.main.MainActivity;
import com.elraren.classcallparent.util.SystemInsetsUtil;
import com.navercorp.nid.NidOAuth;
import com.navercorp.nid.core.data.datastore.NidOAuthInitializingCallback;
import com.navercorp.nid.oauth.util.NidOAuthCallback;

import java.security.SecureRandom;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lives until a login succeeds and goMain finishes it. Signup routing only stacks
 * AgreementActivity on top, so Back returns here.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText edtId;
    private EditText edtPw;
    private View btnLogin;

    // ✅ 소셜 로그인 버튼들
    private View btnKakao; // 카카오 로그인 버튼
    private View btnGoogle; // 구글 로그인 버튼
    private View btnNaver; // 네이버 로그인 버튼

    // 회원가입 페이지 이동용
    private View btnSignup;

    private ProgressBar progressBar;

    /**
     * Created once in onCreate and shared by every login path; autoLogin and the email and social
     * handlers all read and write session state through it.
     */
    private ParentPrefs prefs;
    /**
     * A single Retrofit service built in onCreate; every request on this screen goes through it
     * with enqueue, so the callbacks arrive asynchronously.
     */
    private ParentApiService api;

    /**
     * Used only by the Google flow to show the account picker and return an ID token credential.
     */
    private CredentialManager credentialManager;

    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread. It can then change
     * views and the Naver flags in the same thread as the SDK callbacks, with no locking.
     */
    private final Handler naverHandler = new Handler(Looper.getMainLooper());

    /**
     * Set to true only by the initialize onSuccess callback and reset by its onFailure; once true,
     * a tap skips initialization entirely.
     */
    private boolean naverInitialized = false;
    /**
     * Guards against starting a second NidOAuth.initialize while one is still running, for example
     * when a tap comes during the eager init from onCreate.
     */
    private boolean naverInitializing = false;
    /**
     * Records that the user tapped Naver before init finished, so the init onSuccess callback
     * knows to start the login itself.
     */
    private boolean pendingNaverLoginAfterInit = false;
    /**
     * Tells the watchdog whether a Naver login is still waiting; the timeout does nothing once
     * this is false.
     */
    private boolean naverLoginInProgress = false;

    /**
     * Watchdog body, posted 15 seconds after a Naver tap or login request. It returns early when
     * no login is in progress, so a late post after completion has no effect.
     */
    private final Runnable naverLoginTimeoutRunnable = () -> {
        if (!naverLoginInProgress) {
            return;
        }

        naverLoginInProgress = false;
        // Clearing the pending flag stops a later successful init from starting a login that the
        // user was already told had stalled.
        pendingNaverLoginAfterInit = false;
        // Re-enables all buttons so the user can retry.
        setLoading(false);
        Toast.makeText(
                LoginActivity.this,
                "네이버 로그인이 지연되고 있습니다. 잠시 후 다시 시도해주세요.",
                Toast.LENGTH_SHORT
        ).show();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // ✅ 상단/하단 안전영역 적용 (Edge-to-Edge 대응)
        SystemInsetsUtil.applySafeArea(this);

        // Must be created before autoLogin and the click handlers run, since all of them read or
        // write the stored session.
        prefs = new ParentPrefs(this);
        api = ApiClient.get(this).create(ParentApiService.class);

        // ✅ 로그인 화면 입력 / 버튼 연결
        edtId = findViewById(R.id.edtLogin);
        edtPw = findViewById(R.id.edtPassword);
        btnLogin = findViewById(R.id.btnLogin);

        btnSignup = findViewById(R.id.btnEmailSignup);

        // ✅ 소셜 버튼 연결
        btnKakao = findViewById(R.id.btnKakaoLogin);
        btnGoogle = findViewById(R.id.btnGoogleLogin);
        btnNaver = findViewById(R.id.btnNaverLogin);

        progressBar = findViewById(R.id.progressBar);

        // Created up front so a Google tap can use it at once.
        credentialManager = CredentialManager.create(this);

        // Each button maps to one entry method; setLoading disables them all while a request is
        // running, so a second tap cannot start a parallel login.
        btnLogin.setOnClickListener(v -> doLogin());

        // 회원가입 화면으로 이동
        btnSignup.setOnClickListener(v -> startActivity(new Intent(LoginActivity.this, AgreementActivity.class)));

        // ✅ 소셜 로그인 버튼 클릭 리스너
        btnKakao.setOnClickListener(v -> doKakaoLogin());

        btnGoogle.setOnClickListener(v -> doGoogleLogin());

        btnNaver.setOnClickListener(v -> doNaverLogin());

        // ✅ Naver SDK 초기화는 첫 화면 진입 즉시 시작해서 첫 로그인 클릭 지연을 줄인다.
        initNaverSdkIfNeeded(false);

        // 이미 로그인 돼있으면 자동 /auth/me 호출해서 만료체크 후 MainActivity로 이동
        if (prefs.isLoggedIn()) {
            // Only runs when a session is stored. Loading is shown and the buttons are disabled
            // until the server confirms or rejects the saved token.
            autoLogin();
        }
    }

    /**
     * Turns the progress bar on or off and enables or disables every button together. Every
     * success, failure and early-return path below calls it with false, so a path that skipped
     * this would leave the screen locked.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        setEnabledWithAlpha(btnLogin, !loading);
        setEnabledWithAlpha(btnSignup, !loading);

        // The social buttons are null-checked here as well as inside setEnabledWithAlpha, so a
        // layout without one of them still works.
        if (btnKakao != null) {
            setEnabledWithAlpha(btnKakao, !loading);
        }

        if (btnGoogle != null) {
            setEnabledWithAlpha(btnGoogle, !loading);
        }

        if (btnNaver != null) {
            setEnabledWithAlpha(btnNaver, !loading);
        }
    }

    /**
     * Skips null views. Disabled views are dimmed to 55% opacity so the user can see they are
     * inactive, and are restored to full opacity when enabled.
     */
    private void setEnabledWithAlpha(View view, boolean enabled) {
        if (view == null) {
            return;
        }

        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0f : 0.55f);
    }

    // ✅ 편의 메서드: /auth/me 호출 → 성공이면 MainActivity, 실패면 prefs.clear()
    private void autoLogin() {
        // Validates the saved session by calling authMe. A valid reply refreshes the profile and
        // goes to MainActivity; any other reply or a network failure clears the stored login, and
        // the user stays here.
        setLoading(true);

        api.authMe().enqueue(new Callback<ParentAuthResponse>() {
            @Override
            public void onResponse(Call<ParentAuthResponse> call, Response<ParentAuthResponse> response) {
                setLoading(false);

                ParentAuthResponse body = response.body();

                // All four conditions are needed: an HTTP success, a parsed body, the ok flag and
                // a parent object. A 2xx reply with ok false still counts as a failure.
                if (response.isSuccessful() && body != null && body.ok && body.parent != null) {
                    // 프로필 최신값으로 갱신
                    prefs.updateProfile(
                            body.parent.id,
                            body.parent.name != null ? body.parent.name : "",
                            body.parent.phone != null ? body.parent.phone : "",
                            body.parent.email != null ? body.parent.email : ""
                    );

                    // A null or empty child list clears the selected child instead of keeping an
                    // old one.
                    applyChildSelection(body.childProfiles);
                    goMain();
                } else {
                    // A reply that fails the check also wipes the session, so the next check of
                    // isLoggedIn will not send the user into autoLogin again.
                    prefs.clear();
                }
            }

            @Override
            public void onFailure(Call<ParentAuthResponse> call, Throwable t) {
                setLoading(false);
                // 네트워크 실패 시엔 보수적으로 로그인상태 초기화
                prefs.clear();
            }
        });
    }

    // ✅ 카카오 로그인 메서드
    private void doKakaoLogin() {
        // Loading is turned on before any Kakao SDK call. Each callback branch either hands the
        // token to sendKakaoLoginToServer, whose callbacks end loading, or ends loading itself.
        setLoading(true);

        // Shared by the KakaoTalk fallback and the direct account login, so both paths handle
        // errors and tokens the same way.
        Function2<OAuthToken, Throwable, Unit> kakaoAccountCallback = new Function2<OAuthToken, Throwable, Unit>() {
            @Override
            public Unit invoke(OAuthToken token, Throwable error) {
                if (error != null) {
                    setLoading(false);
                    Toast.makeText(LoginActivity.this, "카카오 로그인 실패: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                } else if (token != null) {
                    sendKakaoLoginToServer(token.getAccessToken());
                }
                // The SDK callback is a Kotlin Function2 returning Unit, so the Java
                // implementation returns null.
                return null;
            }
        };

        // Login through the KakaoTalk app is tried first when the SDK reports it is available on
        // this device.
        if (UserApiClient.getInstance().isKakaoTalkLoginAvailable(this)) {
            UserApiClient.getInstance().loginWithKakaoTalk(this, new Function2<OAuthToken, Throwable, Unit>() {
                @Override
                public Unit invoke(OAuthToken token, Throwable error) {
                    if (error != null) {
                        // ⚠️ 카카오톡 에러 코드를 직접 체크하여 Cancelled 확인
                        if (error instanceof ClientError) {
                            ClientError clientError = (ClientError) error;
                            // A user cancel in KakaoTalk ends quietly with no toast and no
                            // fallback. Any other KakaoTalk error falls back to Kakao account
                            // login with the shared callback.
                            if (clientError.getReason() == ClientErrorCause.Cancelled) {
                                setLoading(false);
                                return null;
                            }
                        }
                        
                        // 그 외의 실패 시에만 카카오 계정 로그인 시도
                        UserApiClient.getInstance().loginWithKakaoAccount(LoginActivity.this, kakaoAccountCallback);
                    } else if (token != null) {
                        // A token from KakaoTalk skips the fallback and goes straight to the
                        // server.
                        sendKakaoLoginToServer(token.getAccessToken());
                    }
                    return null;
                }
            });
        } else {
            // Without KakaoTalk, Kakao account login is used directly.
            UserApiClient.getInstance().loginWithKakaoAccount(this, kakaoAccountCallback);
        }
    }

    /**
     * Wraps the Kakao access token with device details. The FCM token is sent as an empty string,
     * and the platform is always android.
     */
    private void sendKakaoLoginToServer(String accessToken) {
        ParentKakaoLoginRequest req = new ParentKakaoLoginRequest(accessToken);
        req.devicePlatform = "android";
        req.deviceModel = Build.MODEL;
        req.appVersion = getAppVersion();
        req.fcmToken = ""; // 필요 시 전달

        api.kakaoLogin(req).enqueue(new Callback<ParentAuthResponse>() {
            @Override
            public void onResponse(Call<ParentAuthResponse> call, Response<ParentAuthResponse> response) {
                setLoading(false);
                ParentAuthResponse body = response.body();

                // Outcomes in order: a token and parent mean the user is signed in; otherwise a
                // signup request with a session token opens AgreementActivity; everything else
                // shows a toast. For example, ok true with a token of only spaces fails the first
                // test, and with signupRequired false it ends in the error toast.
                if (response.isSuccessful() && body != null && body.ok) {
                    // A token made only of whitespace is treated as missing, so it is never saved.
                    if (body.parent != null && body.token != null && !body.token.trim().isEmpty()) {
                        prefs.saveAuth(
                                body.token,
                                body.parent.id,
                                body.parent.name != null ? body.parent.name : "",
                                body.parent.phone != null ? body.parent.phone : "",
                                body.parent.email != null ? body.parent.email : "",
                                body.expiresAt != null ? body.expiresAt : ""
                        );

                        // ✅ 최초 자녀 선택값 저장
                        applyChildSelection(body.childProfiles);
                        goMain();
                        return;
                    }
                    
                    // ✅ 서버가 기존 계정 없음을 응답하면 이용약관 동의 화면으로 자동 라우팅
                    if (body.signupRequired && body.signupSessionToken != null && !body.signupSessionToken.trim().isEmpty()) {
                        // The extra names are plain string literals repeated in each social
                        // handler, so a change here alone changes what only the Kakao path sends.
                        Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
                        intent.putExtra("extra_auth_mode", "kakao");
                        intent.putExtra("extra_signup_session_token", body.signupSessionToken);
                        // With no signupPrefill object, none of the three prefill extras are
                        // added. With the object present, each null field is sent as an empty
                        // string.
                        if (body.signupPrefill != null) {
                            intent.putExtra("extra_prefill_name", body.signupPrefill.name != null ? body.signupPrefill.name : "");
                            intent.putExtra("extra_prefill_email", body.signupPrefill.email != null ? body.signupPrefill.email : "");
                            intent.putExtra("extra_prefill_photo_url", body.signupPrefill.photoUrl != null ? body.signupPrefill.photoUrl : "");
                        }
                        startActivity(intent);
                        // 로그인 화면은 유지됨
                        return;
                    }
                }

                // Toast text priority: a non-blank message, then a non-blank error, then this
                // default. For example, message "" and error "invalid_token" show "invalid_token".
                String msg = "카카오 로그인 실패";
                if (body != null && body.message != null && !body.message.trim().isEmpty()) {
                    msg = body.message;
                } else if (body != null && body.error != null && !body.error.trim().isEmpty()) {
                    msg = body.error;
                }
                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<ParentAuthResponse> call, Throwable t) {
                // Network or parse failures show the exception message. No session is stored or
                // cleared here.
                setLoading(false);
                Toast.makeText(LoginActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ✅ 구글 로그인 메서드
    private void doGoogleLogin() {
        // Read from resources and trimmed. An empty value, or one containing the marker text 여기에-,
        // is rejected before loading starts, so there is nothing to undo.
        String clientId = getString(R.string.google_web_client_id).trim();
        if (TextUtils.isEmpty(clientId) || clientId.contains("여기에-")) {
            Toast.makeText(this, "google_web_client_id 설정이 필요합니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        setLoading(true);

        // A new nonce is made for each attempt and given only to the Google ID option; it is not
        // stored here or added to the server request.
        String nonce = generateNonce();

        // Filtering by authorized accounts is off, so every Google account on the device is
        // listed, not only ones used with this app before. Auto-select is off, so the user always
        // picks one.
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setServerClientId(clientId)
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(false)
                .setNonce(nonce)
                .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();

        // A new CancellationSignal is passed and never cancelled. The main executor makes onResult
        // and onError run on the UI thread, where they change views.
        credentialManager.getCredentialAsync(
                this,
                request,
                new CancellationSignal(),
                ContextCompat.getMainExecutor(this),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        handleGoogleCredential(response);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // Errors from the credential request, including a user dismissing the
                        // picker, end loading and show the exception message.
                        setLoading(false);
                        Toast.makeText(LoginActivity.this, "구글 로그인 실패: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Accepts only a CustomCredential whose type is the Google ID token type. Any other credential
     * ends loading with its own message.
     */
    private void handleGoogleCredential(GetCredentialResponse response) {
        try {
            Credential credential = response.getCredential();

            if (!(credential instanceof CustomCredential)) {
                setLoading(false);
                Toast.makeText(LoginActivity.this, "구글 자격 증명을 가져오지 못했습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            CustomCredential customCredential = (CustomCredential) credential;

            if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(customCredential.getType())) {
                setLoading(false);
                Toast.makeText(LoginActivity.this, "지원되지 않는 구글 로그인 응답입니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // createFrom parses the credential data bundle; a malformed bundle throws, and the
            // catch clauses below handle it.
            GoogleIdTokenCredential googleIdTokenCredential =
                    GoogleIdTokenCredential.createFrom(customCredential.getData());

            String idToken = googleIdTokenCredential.getIdToken();
            sendGoogleLoginToServer(idToken);

        } catch (IllegalArgumentException | NullPointerException e) {
            // Parse-type failures get a fixed message, and every other exception shows its own
            // message. Both paths end loading, because no server call was made.
            setLoading(false);
            Toast.makeText(LoginActivity.this, "구글 토큰 파싱 실패", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            setLoading(false);
            Toast.makeText(LoginActivity.this, "구글 로그인 처리 오류: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same request and response handling as the Kakao path, but it sends the Google ID token and
     * uses auth mode google for the signup screen.
     */
    private void sendGoogleLoginToServer(String idToken) {
        ParentGoogleLoginRequest req = new ParentGoogleLoginRequest(idToken);
        req.devicePlatform = "android";
        req.deviceModel = Build.MODEL;
        req.appVersion = getAppVersion();
        req.fcmToken = ""; // 필요 시 전달

        api.googleLogin(req).enqueue(new Callback<ParentAuthResponse>() {
            @Override
            public void onResponse(Call<ParentAuthResponse> call, Response<ParentAuthResponse> response) {
                setLoading(false);
                ParentAuthResponse body = response.body();

                // The same three-way routing as Kakao: sign in, signup hand-off, or a toast with
                // message, then error, then the default text.
                if (response.isSuccessful() && body != null && body.ok) {
                    if (body.parent != null && body.token != null && !body.token.trim().isEmpty()) {
                        prefs.saveAuth(
                                body.token,
                                body.parent.id,
                                body.parent.name != null ? body.parent.name : "",
                                body.parent.phone != null ? body.parent.phone : "",
                                body.parent.email != null ? body.parent.email : "",
                                body.expiresAt != null ? body.expiresAt : ""
                        );

                        applyChildSelection(body.childProfiles);
                        goMain();
                        return;
                    }
                    
                    // ✅ 서버가 기존 계정 없음을 응답하면 이용약관 동의 화면으로 자동 라우팅
                    if (body.signupRequired && body.signupSessionToken != null && !body.signupSessionToken.trim().isEmpty()) {
                        Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
                        // The auth mode tells the signup screen which provider issued the session
                        // token.
                        intent.putExtra("extra_auth_mode", "google");
                        intent.putExtra("extra_signup_session_token", body.signupSessionToken);
                        if (body.signupPrefill != null) {
                            intent.putExtra("extra_prefill_name", body.signupPrefill.name != null ? body.signupPrefill.name : "");
                            intent.putExtra("extra_prefill_email", body.signupPrefill.email != null ? body.signupPrefill.email : "");
                            intent.putExtra("extra_prefill_photo_url", body.signupPrefill.photoUrl != null ? body.signupPrefill.photoUrl : "");
                        }
                        startActivity(intent);
                        // 로그인 화면은 유지됨 (AgreementActivity를 스택에 쌓음)
                        return;
                    }
                }

                // Reached on an HTTP error, a null body, ok false, or ok true with neither a
                // usable token nor a signup session.
                String msg = "구글 로그인 실패";
                if (body != null && body.message != null && !body.message.trim().isEmpty()) {
                    msg = body.message;
                } else if (body != null && body.error != null && !body.error.trim().isEmpty()) {
                    msg = body.error;
                }
                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<ParentAuthResponse> call, Throwable t) {
                setLoading(false);
                Toast.makeText(LoginActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ✅ 네이버 로그인 메서드
    private void doNaverLogin() {
        // Both the ID and the secret must be non-empty and free of the marker text 여기에-; otherwise
        // the tap ends here, with no flags changed and no watchdog started.
        String clientId = getString(R.string.naver_client_id).trim();
        String clientSecret = getString(R.string.naver_client_secret).trim();

        if (TextUtils.isEmpty(clientId) || clientId.contains("여기에-")
                || TextUtils.isEmpty(clientSecret) || clientSecret.contains("여기에-")) {
            Toast.makeText(this, "네이버 로그인 Client ID/Secret 설정이 필요합니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The loading, in-progress and pending flags are set before init is checked, so the init
        // callback can see that a tap is waiting for it.
        setLoading(true);
        naverLoginInProgress = true;
        pendingNaverLoginAfterInit = true;

        // SDK 장애/무응답 상황에서도 버튼이 계속 로딩에 머물지 않도록 watchdog를 건다.
        startNaverLoginWatchdog();

        // ✅ 초기화가 끝나 있으면 바로, 아니면 초기화 완료 후 로그인을 요청한다.
        initNaverSdkIfNeeded(true);
    }

    /**
     * Three cases. If already initialized, a tap logs in at once and the eager call does nothing.
     * If init is running, a tap only marks itself pending and returns. Otherwise init starts. For
     * example, a tap while the onCreate init is still running returns early, and onSuccess later
     * calls requestNaverLogin.
     */
    private void initNaverSdkIfNeeded(boolean startLoginAfterInit) {
        if (naverInitialized) {
            if (startLoginAfterInit) {
                pendingNaverLoginAfterInit = false;
                requestNaverLogin();
            }
            return;
        }

        if (startLoginAfterInit) {
            pendingNaverLoginAfterInit = true;
        }

        if (naverInitializing) {
            return;
        }

        // The eager call from onCreate reaches initialize without the configuration check that
        // doNaverLogin makes.
        String clientId = getString(R.string.naver_client_id).trim();
        String clientSecret = getString(R.string.naver_client_secret).trim();
        String clientName = getString(R.string.naver_client_name).trim();

        // An empty client name resource falls back to the literal 마이딩동.
        if (TextUtils.isEmpty(clientName)) {
            clientName = "마이딩동";
        }

        // Set before initialize so that taps during init return early instead of starting a second
        // init.
        naverInitializing = true;

        NidOAuth.INSTANCE.initialize(
                getApplicationContext(),
                clientId,
                clientSecret,
                clientName,
                new NidOAuthInitializingCallback() {
                    @Override
                    public void onSuccess() {
                        naverInitializing = false;
                        naverInitialized = true;

                        // Starts the deferred login only when a tap came during init; the eager
                        // init alone never opens a login.
                        if (pendingNaverLoginAfterInit) {
                            pendingNaverLoginAfterInit = false;
                            requestNaverLogin();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Read before the reset below clears it, because the reset would hide
                        // whether a tap was waiting.
                        boolean requested = pendingNaverLoginAfterInit;
                        naverInitializing = false;
                        naverInitialized = false;
                        pendingNaverLoginAfterInit = false;
                        naverLoginInProgress = false;
                        clearNaverLoginWatchdog();
                        // The eager init from onCreate fails quietly: no Naver tap waits on it
                        if (!requested) return;
                        setLoading(false);
                        Toast.makeText(
                                LoginActivity.this,
                                "네이버 로그인 초기화 실패: " + e.getMessage(),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
        );
    }

    /**
     * Marks the login as in progress and restarts the watchdog, so the 15 seconds cover the SDK
     * login itself. For example, an init that took 10 seconds is followed by a fresh 15-second
     * window, not 5 seconds.
     */
    private void requestNaverLogin() {
        naverLoginInProgress = true;
        startNaverLoginWatchdog();

        NidOAuth.INSTANCE.requestLogin(this, new NidOAuthCallback() {
            @Override
            public void onSuccess() {
                // The token is read from the SDK after its success callback; an empty value is
                // treated as a failure, with a message.
                String accessToken = NidOAuth.INSTANCE.getAccessToken();

                if (TextUtils.isEmpty(accessToken)) {
                    naverLoginInProgress = false;
                    clearNaverLoginWatchdog();
                    setLoading(false);
                    Toast.makeText(LoginActivity.this, "네이버 접근 토큰을 가져오지 못했습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The watchdog is cleared before the server call, so a slow server reply cannot
                // trigger the Naver timeout toast; the server callbacks end loading instead.
                clearNaverLoginWatchdog();
                sendNaverLoginToServer(accessToken);
            }

            @Override
            public void onFailure(String errorCode, String errorDesc) {
                // SDK failures, including a user cancel, end loading and show the SDK's error
                // description.
                naverLoginInProgress = false;
                clearNaverLoginWatchdog();
                setLoading(false);
                Toast.makeText(LoginActivity.this, "네이버 로그인 실패: " + errorDesc, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Removing the callback first keeps at most one timeout queued, so a repeat call resets the
     * 15000 ms countdown instead of adding a second one.
     */
    private void startNaverLoginWatchdog() {
        naverHandler.removeCallbacks(naverLoginTimeoutRunnable);
        naverHandler.postDelayed(naverLoginTimeoutRunnable, 15000L);
    }

    private void clearNaverLoginWatchdog() {
        naverHandler.removeCallbacks(naverLoginTimeoutRunnable);
    }

    /**
     * Same request and response handling as the other social paths, but it sends the Naver access
     * token and uses auth mode naver.
     */
    private void sendNaverLoginToServer(String accessToken) {
        ParentNaverLoginRequest req = new ParentNaverLoginRequest(accessToken);
        req.devicePlatform = "android";
        req.deviceModel = Build.MODEL;
        req.appVersion = getAppVersion();
        req.fcmToken = ""; // 필요 시 전달

        api.naverLogin(req).enqueue(new Callback<ParentAuthResponse>() {
            @Override
            public void onResponse(Call<ParentAuthResponse> call, Response<ParentAuthResponse> response) {
                setLoading(false);
                ParentAuthResponse body = response.body();

                // The same three-way routing as the other social paths: sign in, signup hand-off,
                // or a toast.
                if (response.isSuccessful() && body != null && body.ok) {
                    if (body.parent != null && body.token != null && !body.token.trim().isEmpty()) {
                        prefs.saveAuth(
                                body.token,
                                body.parent.id,
                                body.parent.name != null ? body.parent.name : "",
                                body.parent.phone != null ? body.parent.phone : "",
                                body.parent.email != null ? body.parent.email : "",
                                body.expiresAt != null ? body.expiresAt : ""
                        );

                        applyChildSelection(body.childProfiles);
                        goMain();
                        return;
                    }
                    
                    // ✅ 서버가 기존 계정 없음을 응답하면 이용약관 동의 화면으로 자동 라우팅
                    if (body.signupRequired && body.signupSessionToken != null && !body.signupSessionToken.trim().isEmpty()) {
                        Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
                        // The auth mode tells the signup screen which provider issued the session
                        // token.
                        intent.putExtra("extra_auth_mode", "naver");
                        intent.putExtra("extra_signup_session_token", body.signupSessionToken);
                        if (body.signupPrefill != null) {
                            intent.putExtra("extra_prefill_name", body.signupPrefill.name != null ? body.signupPrefill.name : "");
                            intent.putExtra("extra_prefill_email", body.signupPrefill.email != null ? body.signupPrefill.email : "");
                            intent.putExtra("extra_prefill_photo_url", body.signupPrefill.photoUrl != null ? body.signupPrefill.photoUrl : "");
                        }
                        startActivity(intent);
                        // 로그인 화면은 유지됨
                        return;
                    }
                }

                // Reached on an HTTP error, a null body, ok false, or ok true with neither a
                // usable token nor a signup session.
                String msg = "네이버 로그인 실패";
                if (body != null && body.message != null && !body.message.trim().isEmpty()) {
                    msg = body.message;
                } else if (body != null && body.error != null && !body.error.trim().isEmpty()) {
                    msg = body.error;
                }
                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<ParentAuthResponse> call, Throwable t) {
                setLoading(false);
                Toast.makeText(LoginActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes any queued timeout, so the runnable cannot run against this activity after it is
        // destroyed.
        clearNaverLoginWatchdog();
        super.onDestroy();
    }

    // ✅ nonce 생성
    private String generateNonce() {
        // 32 bytes from SecureRandom are encoded as URL-safe Base64 with no padding and no line
        // breaks, which gives 43 characters (32 × 4 / 3 rounded up).
        byte[] nonceBytes = new byte[32];
        new SecureRandom().nextBytes(nonceBytes);
        return Base64.encodeToString(nonceBytes, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }
    // ✅ 핵심 로그인 작업 수행부

    private void doLogin() {
        // The login ID is trimmed but the password is not, so leading or trailing spaces in a
        // password are sent as typed.
        String loginId = edtId.getText().toString().trim();
        String password = edtPw.getText().toString();

        // Empty fields are rejected before loading starts, so nothing needs to be reset.
        if (TextUtils.isEmpty(loginId) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "이메일(또는 전화번호)와 비밀번호를 입력해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        // This request uses snake_case field names, unlike the camelCase fields on the social
        // requests.
        ParentAuthLoginRequest body = new ParentAuthLoginRequest(loginId, password);
        body.device_platform = "android";
        body.device_model = Build.MODEL;
        body.app_version = getAppVersion();
        body.fcm_token = "";

        setLoading(true);

        api.loginEmail(body).enqueue(new Callback<ParentAuthResponse>() {
            @Override
            public void onResponse(Call<ParentAuthResponse> call, Response<ParentAuthResponse> response) {
                setLoading(false);

                ParentAuthResponse res = response.body();

                // The token is checked only for null, not for blank, and there is no signup
                // branch, so anything else ends in the error toast.
                if (response.isSuccessful() && res != null && res.ok && res.parent != null && res.token != null) {
                    // ✅ 토큰 + parent 기본값 저장
                    prefs.saveAuth(
                            res.token,
                            res.parent.id,
                            res.parent.name != null ? res.parent.name : "",
                            res.parent.phone != null ? res.parent.phone : "",
                            res.parent.email != null ? res.parent.email : "",
                            res.expiresAt != null ? res.expiresAt : ""
                    );

                    // ✅ 자녀 선택값 저장 (최초 1명)
                    applyChildSelection(res.childProfiles);

                    // ✅ 로그인 성공 시 MainActivity로 진입
                    goMain();
                } else {
                    // The same message priority as the social paths, with a generic default.
                    String msg = "로그인 실패";
                    if (res != null && res.message != null && !res.message.trim().isEmpty()) {
                        msg = res.message;
                    } else if (res != null && res.error != null && !res.error.trim().isEmpty()) {
                        msg = res.error;
                    }
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ParentAuthResponse> call, Throwable t) {
                setLoading(false);
                // Network or parse failures show the exception message; the stored session is left
                // untouched.
                Toast.makeText(LoginActivity.this, "서버 오류: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * ✅ 자녀 선택값 저장 메서드
     * 자녀 선택값 중 맨처음 자녀 1명만 뽑음 없을 시 미선택함
     */

    private void applyChildSelection(List<ParentChildProfileDto> children) {
        // A null or empty list clears any stored selection, so a parent without children never
        // keeps an old child's selection.
        if (children == null || children.isEmpty()) {
            prefs.clearSelectedChild();
            return;
        }

        // Only the first child in list order is stored. A null name is stored as an empty string,
        // while the id is used as it is.
        ParentChildProfileDto first = children.get(0);
        int childId = first.id;
        String childName = first.name != null ? first.name : "";
        prefs.setSelectedChild(childId, childName);
    }

    /**
     * Reported as the app version in every login request. A null versionName or any lookup
     * exception gives "1.0".
     */
    private String getAppVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName != null ? pInfo.versionName : "1.0";
        } catch (Exception e) {
            return "1.0";
        }
    }

    /**
     * finish removes this screen from the back stack, so Back from MainActivity does not return to
     * login.
     */
    private void goMain() {
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }
}
