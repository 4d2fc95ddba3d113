package com.kakao.sdk.cert.a;

import com.kakao.sdk.auth.model.CertType;
import com.kakao.sdk.cert.model.SessionInfo;
import com.kakao.sdk.common.util.KakaoJson;
import com.kakao.sdk.common.util.PersistentKVStore;
import com.kakao.sdk.network.ApiCallback;

import java.util.HashMap;

import kotlin.jvm.functions.Function2;

import kotlinx.serialization.StringFormat;

/**
 * Handles a K2220 session response. A non-null session is stored before the result and error go to
 * the callback.
 */
public final class k extends ApiCallback {
    public final m a;
    public final Function2 b;

    public k(m manager, Function2 callback) {
        super(false, 1, null);
        this.a = manager;
        this.b = callback;
    }

    @Override
    public final void onComplete(Object result, Throwable error) {
        SessionInfo sessionInfo = (SessionInfo) result;
        // A null result leaves stored sessions untouched, but the callback still runs.
        if (sessionInfo != null) {
            m certManager = this.a;
            CertType type = CertType.K2220;

            // Keep the session in memory and persist it for this certificate type
            HashMap sessions = certManager.e;
            // Keyed by the type's value, so this replaces any earlier session for K2220.
            sessions.put(type.getValue(), sessionInfo);

            PersistentKVStore persistentKVStore = certManager.c;

            String key = m.d(type);

            StringFormat json = KakaoJson.INSTANCE.getJson();
            json.getSerializersModule();

            // The write is committed before the callback is invoked.
            persistentKVStore.putString(key, json.encodeToString(
                    SessionInfo.Companion.serializer(),
                    sessionInfo
            )).commit();
        }

        // Runs on success and failure alike, so the callback must check the error itself.
        this.b.invoke(sessionInfo, error);
    }
}
