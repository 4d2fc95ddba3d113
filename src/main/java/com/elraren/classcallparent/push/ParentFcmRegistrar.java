/*
 * Registers the device's Firebase Cloud Messaging token with the parent API. syncNow asks Firebase
 * for the current token asynchronously and hands it to uploadToken. uploadToken builds an upsert
 * request with device details and sends it through Retrofit. Both methods return early unless
 * ParentPrefs reports a login, so they only take effect after a token has been saved. Results are
 * only logged.
 */
package com.elraren.classcallparent.push;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.elraren.classcallparent.BuildConfig;
import com.elraren.classcallparent.api.ApiClient;
import com.elraren.classcallparent.api.ParentApiService;
import com.elraren.classcallparent.model.ParentDeviceTokenUpsertRequest;
import com.elraren.classcallparent.model.SimpleApiResponse;
import com.elraren.classcallparent.pref.ParentPrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ParentFcmRegistrar {
    private static final String TAG = "ParentFcmRegistrar";

    private ParentFcmRegistrar() {
    }

    public static void syncNow(Context context) {
        Context appContext = context.getApplicationContext();
        ParentPrefs prefs = new ParentPrefs(appContext);

        if (!prefs.isLoggedIn()) return;

        FirebaseMessaging.getInstance()
                .getToken()
                .addOnSuccessListener(token -> {
                    if (token == null || token.trim().isEmpty()) return;
                    uploadToken(appContext, token, 1);
                })
                .addOnFailureListener(e -> Log.w(TAG, "getToken failed: " + e.getMessage(), e));
    }

    /**
     * isActive is sent unchanged as is_active; both callers shown pass 1.
     */
    public static void uploadToken(Context context, String token, int isActive) {
        Context appContext = context.getApplicationContext();
        ParentPrefs prefs = new ParentPrefs(appContext);

        if (!prefs.isLoggedIn()) return;
        if (token == null || token.trim().isEmpty()) return;

        ParentApiService api = ApiClient.get(appContext).create(ParentApiService.class);

        ParentDeviceTokenUpsertRequest req = new ParentDeviceTokenUpsertRequest();
        req.fcm_token = token.trim();
        // ANDROID_ID supplies a per-device id that is sent alongside the token.
        req.device_id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        req.platform = "android";
        req.app_version = BuildConfig.VERSION_NAME;
        req.app_build = String.valueOf(BuildConfig.VERSION_CODE);
        req.device_model = Build.MANUFACTURER + " " + Build.MODEL;
        req.is_active = isActive;

        // enqueue runs the call off the calling thread and delivers the callbacks later, so this
        // method returns before the upload finishes.
        api.parentDeviceTokenUpsert(req).enqueue(new Callback<SimpleApiResponse>() {
            @Override
            public void onResponse(Call<SimpleApiResponse> call, Response<SimpleApiResponse> response) {
                // errorBody is set for non-2xx replies and body for 2xx ones. Reading either may
                // throw; the exception is swallowed so the response code is still logged.
                String bodyStr = "";
                try {
                    if (response.errorBody() != null) {
                        bodyStr = response.errorBody().string();
                    } else if (response.body() != null) {
                        bodyStr = "ok=" + response.body().ok + ", message=" + response.body().message;
                    }
                } catch (Exception ignored) {
                }

                Log.d(TAG, "token upsert code=" + response.code() + ", body=" + bodyStr);
            }

            @Override
            public void onFailure(Call<SimpleApiResponse> call, Throwable t) {
                Log.w(TAG, "token upsert fail: " + t.getMessage(), t);
            }
        });
    }
}
