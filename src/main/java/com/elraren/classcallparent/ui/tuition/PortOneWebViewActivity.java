/*
 * Registers a payment card through the PortOne browser SDK inside a WebView and returns the issued
 * billing key as the activity result. onCreate reads and trims the store, channel and customer
 * extras, builds an inline HTML page with those values escaped into its script, and loads it. When
 * the first page load finishes, Java calls the page's layout-fit and billing-key functions. The
 * page reports back through the AndroidBridge interface, and that path, the toolbar and back all
 * share the finished flag, so only the first outcome sets a result. Links with schemes other than
 * http(s) are handed to other apps, and window.open popups are stacked as extra WebViews in the
 * page's parent.
 */
package com.elraren.classcallparent.ui.tuition;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.elraren.classcallparent.R;
import com.elraren.classcallparent.util.SystemInsetsUtil;

import java.util.Locale;

import org.json.JSONObject;

public class PortOneWebViewActivity extends AppCompatActivity {

    /**
     * Intent extra keys. storeId, channelKey and customerId must be non-blank or the activity
     * finishes canceled immediately; name, phone and email may be missing.
     */
    public static final String EXTRA_STORE_ID = "storeId";
    public static final String EXTRA_CHANNEL_KEY = "channelKey";
    public static final String EXTRA_CUSTOMER_ID = "customerId";
    public static final String EXTRA_CUSTOMER_NAME = "customerName";
    public static final String EXTRA_CUSTOMER_PHONE = "customerPhone";
    public static final String EXTRA_CUSTOMER_EMAIL = "customerEmail";

    /**
     * Result keys. The billing key is present only with RESULT_OK; raw carries the SDK response as
     * JSON text on both success and failure, or "{}" when the script threw.
     */
    public static final String RESULT_BILLING_KEY = "billingKey";
    public static final String RESULT_RAW = "raw";

    /**
     * CSS pixel width the page is laid out at. calcPortOneScale shrinks it to fit the device
     * width.
     */
    private static final int PORTONE_VIEWPORT_WIDTH_DP = 430;

    private WebView webView;
    private ProgressBar progress;

    private String storeId;
    private String channelKey;
    private String customerId;
    private String customerName;
    private String customerPhone;
    private String customerEmail;

    /**
     * Set on the first onPageFinished, so the start script is injected once even if later
     * navigations finish loading.
     */
    private boolean requested = false;
    /**
     * Checked and set by cancel, success and failure alike, so whichever comes first decides the
     * result and the others do nothing.
     */
    private boolean finished = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // safe maps null to "" and trims, so an extra holding only spaces counts as empty in the
        // check below.
        storeId = safe(getIntent().getStringExtra(EXTRA_STORE_ID));
        channelKey = safe(getIntent().getStringExtra(EXTRA_CHANNEL_KEY));
        customerId = safe(getIntent().getStringExtra(EXTRA_CUSTOMER_ID));
        customerName = safe(getIntent().getStringExtra(EXTRA_CUSTOMER_NAME));
        customerPhone = safe(getIntent().getStringExtra(EXTRA_CUSTOMER_PHONE));
        customerEmail = safe(getIntent().getStringExtra(EXTRA_CUSTOMER_EMAIL));

        if (TextUtils.isEmpty(storeId) || TextUtils.isEmpty(channelKey) || TextUtils.isEmpty(customerId)) {
            Toast.makeText(this, "카드 등록 정보를 확인할 수 없습니다.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.activity_portone_webview);

        SystemInsetsUtil.applySafeArea(this);

        MaterialToolbar toolbar = findViewById(R.id.toolbarPortOne);
        progress = findViewById(R.id.progressPortOne);
        webView = findViewById(R.id.webViewPortOne);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("카드 등록");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The toolbar's up arrow cancels the same way as back does when there is no WebView
        // history.
        toolbar.setNavigationOnClickListener(v -> cancelAndFinish());

        setupWebView();

        String html = buildHtml();
        // The inline HTML gets an https base origin instead of a data origin, and the null history
        // URL keeps the base URL out of back navigation.
        webView.loadDataWithBaseURL(
                "https://classcall.example/",
                html,
                "text/html",
                "UTF-8",
                null
        );

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first walks the WebView's history, such as pages the SDK navigated to; only
                // with nothing left does it cancel.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    cancelAndFinish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The bridge is detached before destroy so the page can no longer reach the Java
            // callbacks.
            webView.removeJavascriptInterface("AndroidBridge");
            // Popups still open over the page are destroyed with it
            ViewGroup frame = (ViewGroup) webView.getParent();
            // onCreateWindow appends each popup to this same parent after the page view, so every
            // child past the first is treated as a popup.
            while (frame.getChildCount() > 1) {
                WebView popup = (WebView) frame.getChildAt(1);
                frame.removeView(popup);
                popup.destroy();
            }
            webView.destroy();
        }
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = webView.getSettings();

        // JavaScript and DOM storage are needed by the SDK script; multiple-window support is what
        // makes the WebView call onCreateWindow for popups.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

        // 화면 폭 조절을 위한 필수 설정
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Fixing text zoom at 100% keeps the system font size from enlarging text inside the fixed
        // 430px layout.
        settings.setTextZoom(100);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // 혼합 콘텐츠는 허용하지 않음
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // setInitialScale takes a percentage, so a scale of 0.957 becomes 95 after the int cast
        // truncates 95.7.
        webView.setInitialScale((int) (calcPortOneScale() * 100));

        // The name AndroidBridge must match the calls in the generated script and the removal in
        // onDestroy.
        webView.addJavascriptInterface(new Bridge(), "AndroidBridge");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts appear as toasts and are confirmed at once, so the page's script is not
                // left waiting for a dialog.
                Toast.makeText(PortOneWebViewActivity.this, message, Toast.LENGTH_SHORT).show();
                result.confirm();
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // A popup (window.open, or a link to a new window) opens in a WebView over the page
                WebView popup = new WebView(view.getContext());
                // The popup reuses the page's WebViewClient and this chrome client, so its
                // external-scheme links, alerts and nested popups are handled the same way.
                popup.getSettings().setJavaScriptEnabled(true);
                popup.setWebViewClient(view.getWebViewClient());
                popup.setWebChromeClient(this);
                ((ViewGroup) view.getParent()).addView(popup);
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
                // Sending the transport message back hands the new WebView to the engine, which
                // then loads the requested window into it.
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                ((ViewGroup) window.getParent()).removeView(window);
                // Runs when the popup's script closes its window; the view is detached and
                // destroyed so it no longer covers the page.
                window.destroy();
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);

                // Later finishes, such as a navigation after the SDK redirect, must not start a
                // second billing-key request.
                if (requested) return;
                requested = true;

                // Waits 300 ms after the load, then fits the layout and starts issuing. Each call
                // checks that its function exists, so a page lacking either does nothing.
                view.postDelayed(() -> {
                    view.evaluateJavascript(
                            "window.__fitClassCallPortOne && window.__fitClassCallPortOne();",
                            null
                    );

                    view.evaluateJavascript(
                            "window.__startIssueBillingKey && window.__startIssueBillingKey();",
                            null
                    );
                }, 300);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request != null ? request.getUrl() : null;
                if (uri == null) return false;

                String scheme = uri.getScheme();
                if (scheme == null) return false;

                // Returning false lets the WebView load http and https pages itself.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    return false;
                }

                // 카드사/결제 앱 등 외부 스킴은 다른 앱으로 넘긴다.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if ("intent".equalsIgnoreCase(scheme)) {
                        // intent: links carry the app's own scheme and package; none may name a
                        // component of this app
                        intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                        // After parsing, only the action, data, package and categories are left to
                        // pick the target, because the explicit component and selector are
                        // cleared.
                        intent.setComponent(null);
                        intent.setSelector(null);
                    }
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    Toast.makeText(
                            PortOneWebViewActivity.this,
                            "외부 앱을 열 수 없습니다.",
                            Toast.LENGTH_SHORT
                    ).show();
                    return true;
                }
            }
        });
    }

    private float calcPortOneScale() {
        float density = getResources().getDisplayMetrics().density;
        float widthDp = getResources().getDisplayMetrics().widthPixels / density;

        // Example: 1080 px at density 2.625 is about 411.4 dp, giving 411.4 / 430 ≈ 0.957. A 300
        // dp screen gives 0.698, which is raised to 0.72, and screens wider than 430 dp are capped
        // at 1.0.
        float scale = widthDp / PORTONE_VIEWPORT_WIDTH_DP;
        if (scale > 1.0f) scale = 1.0f;
        if (scale < 0.72f) scale = 0.72f;

        return scale;
    }

    private String scaleText() {
        // Locale.US keeps a period as the decimal separator, because a comma from some locales
        // would break the viewport value.
        return String.format(Locale.US, "%.3f", calcPortOneScale());
    }

    private String buildHtml() {
        // A millisecond timestamp gives each page load its own issueId.
        String issueId = "pm_" + System.currentTimeMillis();

        // The viewport pins width 430 with the same initial and maximum scale that Java computed.
        // The fit function reruns every 400 ms to clamp iframes the SDK inserts later. The start
        // function reports failure on an error code, on a response missing both billingKey and
        // billing_key, or on any exception, and success otherwise.
        return ""
                + "<!doctype html>\n"
                + "<html lang=\"ko\">\n"
                + "<head>\n"
                + "  <meta charset=\"utf-8\" />\n"
                + "  <meta name=\"viewport\" content=\"width=" + PORTONE_VIEWPORT_WIDTH_DP + ", initial-scale=" + scaleText() + ", maximum-scale=" + scaleText() + ", user-scalable=no\" />\n"
                + "  <script src=\"https://cdn.portone.io/v2/browser-sdk.js\"></script>\n"
                + "  <style>\n"
                + "    html, body {\n"
                + "      width:" + PORTONE_VIEWPORT_WIDTH_DP + "px;\n"
                + "      max-width:" + PORTONE_VIEWPORT_WIDTH_DP + "px;\n"
                + "      min-height:100vh;\n"
                + "      margin:0;\n"
                + "      padding:0;\n"
                + "      overflow-x:hidden !important;\n"
                + "      background:#fff;\n"
                + "      box-sizing:border-box;\n"
                + "    }\n"
                + "    * { box-sizing:border-box; }\n"
                + "    iframe {\n"
                + "      max-width:" + PORTONE_VIEWPORT_WIDTH_DP + "px !important;\n"
                + "    }\n"
                + "    .box{margin-top:40px;text-align:center;padding:24px;}\n"
                + "    .title{font-size:20px;font-weight:700;margin-bottom:10px;}\n"
                + "    .desc{font-size:14px;color:#666;line-height:1.5;}\n"
                + "  </style>\n"
                + "</head>\n"
                + "<body>\n"
                + "  <div class=\"box\">\n"
                + "    <div class=\"title\">카드 등록을 준비하고 있습니다</div>\n"
                + "    <div class=\"desc\">잠시 후 카드 등록창이 열립니다.</div>\n"
                + "  </div>\n"
                + "  <script>\n"
                + "    window.__fitClassCallPortOne = function(){\n"
                + "      try {\n"
                + "        document.documentElement.style.overflowX = 'hidden';\n"
                + "        document.body.style.overflowX = 'hidden';\n"
                + "        document.documentElement.style.width = '" + PORTONE_VIEWPORT_WIDTH_DP + "px';\n"
                + "        document.body.style.width = '" + PORTONE_VIEWPORT_WIDTH_DP + "px';\n"
                + "        var frames = document.querySelectorAll('iframe');\n"
                + "        frames.forEach(function(f){\n"
                + "          f.style.maxWidth = '" + PORTONE_VIEWPORT_WIDTH_DP + "px';\n"
                + "          f.style.overflowX = 'hidden';\n"
                + "        });\n"
                + "      } catch(e) {}\n"
                + "    };\n"
                + "    setInterval(window.__fitClassCallPortOne, 400);\n"
                + "    window.__startIssueBillingKey = async function(){\n"
                + "      try {\n"
                + "        if (!window.PortOne || !window.PortOne.requestIssueBillingKey) {\n"
                + "          throw new Error('PortOne SDK 로드 실패');\n"
                + "        }\n"
                + "        const res = await window.PortOne.requestIssueBillingKey({\n"
                + "          storeId: " + jsString(storeId) + ",\n"
                + "          channelKey: " + jsString(channelKey) + ",\n"
                + "          billingKeyMethod: 'CARD',\n"
                + "          issueId: " + jsString(issueId) + ",\n"
                + "          issueName: '교습비 카드 등록',\n"
                + "          customer: {\n"
                + "            customerId: " + jsString(customerId) + ",\n"
                + "            fullName: " + jsString(customerName) + ",\n"
                + "            phoneNumber: " + optionalJsString(customerPhone) + ",\n"
                + "            email: " + optionalJsString(customerEmail) + "\n"
                + "          }\n"
                + "        });\n"
                + "        if (res && res.code) {\n"
                + "          AndroidBridge.onFail(res.message || res.code, JSON.stringify(res));\n"
                + "          return;\n"
                + "        }\n"
                + "        const billingKey = res && (res.billingKey || res.billing_key || '');\n"
                + "        if (!billingKey) {\n"
                + "          AndroidBridge.onFail('billingKey가 없습니다.', JSON.stringify(res || {}));\n"
                + "          return;\n"
                + "        }\n"
                + "        AndroidBridge.onSuccess(billingKey, JSON.stringify(res));\n"
                + "      } catch(e) {\n"
                + "        AndroidBridge.onFail(e && e.message ? e.message : '카드 등록 실패', '{}');\n"
                + "      }\n"
                + "    };\n"
                + "  </script>\n"
                + "</body>\n"
                + "</html>";
    }

    /**
     * A cancel returns no data intent, unlike onFail, which attaches the raw response.
     */
    private void cancelAndFinish() {
        if (finished) return;
        finished = true;

        setResult(RESULT_CANCELED);
        finish();
    }

    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * JSONObject.quote gives a double-quoted, escaped literal that is also valid JavaScript, so
     * a"b becomes "a\"b" and input cannot break out of the script string. An empty literal is the
     * fallback.
     */
    private String jsString(String value) {
        try {
            return JSONObject.quote(value == null ? "" : value);
        } catch (Exception e) {
            return "\"\"";
        }
    }

    /**
     * A blank optional field becomes the JavaScript value undefined rather than an empty string,
     * so no phone or email value reaches the SDK.
     */
    private String optionalJsString(String value) {
        String v = safe(value);
        if (TextUtils.isEmpty(v)) return "undefined";
        return jsString(v);
    }

    /**
     * Methods marked with JavascriptInterface are called by the WebView on a background thread, so
     * each one moves its work onto the UI thread before touching activity state.
     */
    private final class Bridge {
        @JavascriptInterface
        public void onSuccess(String billingKey, String raw) {
            runOnUiThread(() -> {
                if (finished) return;
                finished = true;

                Intent data = new Intent();
                data.putExtra(RESULT_BILLING_KEY, billingKey);
                data.putExtra(RESULT_RAW, raw);

                setResult(RESULT_OK, data);
                finish();
            });
        }

        @JavascriptInterface
        public void onFail(String message, String raw) {
            runOnUiThread(() -> {
                if (finished) return;
                finished = true;

                Toast.makeText(
                        PortOneWebViewActivity.this,
                        TextUtils.isEmpty(message) ? "카드 등록에 실패했습니다." : message,
                        Toast.LENGTH_SHORT
                ).show();

                Intent data = new Intent();
                data.putExtra(RESULT_RAW, raw);

                // A failure returns RESULT_CANCELED with the raw response but no billing key; a
                // blank message falls back to the default toast text.
                setResult(RESULT_CANCELED, data);
                finish();
            });
        }
    }
}
