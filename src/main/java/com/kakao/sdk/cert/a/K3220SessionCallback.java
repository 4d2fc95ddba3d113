/*
 * Stores the outcome of a K3220 session request the same way as the K2220 callback, using the same
 * manager map and store, with entries kept apart by the type value and its session key; the result
 * and error then go to the caller's callback.
 */
package com.kakao.sdk.cert.a;

import com.kakao.sdk.auth.model.CertType;
import com.kakao.sdk.cert.model.SessionInfo;
import com.kakao.sdk.common.util.KakaoJson;
import com.kakao.sdk.common.util.PersistentKVStore;
import com.kakao.sdk.network.ApiCallback;

import java.util.HashMap;

import kotlin.jvm.functions.Function2;

import kotlinx.serialization.StringFormat;

public final class K3220SessionCallback extends ApiCallback {
    public final CertManager manager;
    public final Function2 callback;

    public K3220SessionCallback(CertManager manager, Function2 callback) {
        super(false, 1, null);
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void onComplete(Object result, Throwable error) {
        SessionInfo sessionInfo = (SessionInfo) result;
        if (sessionInfo != null) {
            CertManager certManager = this.manager;
            CertType type = CertType.K3220;

            // Keep the session in memory and persist it for this certificate type
            HashMap sessions = certManager.sessions;
            // The map key is the type's value, so a newer K3220 session overwrites the older one.
            sessions.put(type.getValue(), sessionInfo);

            PersistentKVStore persistentKVStore = certManager.store;

            String key = CertManager.sessionKey(type);

            StringFormat json = KakaoJson.INSTANCE.getJson();

            // Saved as JSON under the K3220 key and committed before the caller is notified.
            persistentKVStore.putString(key, json.encodeToString(
                    SessionInfo.Companion.serializer(),
                    sessionInfo
            )).commit();
        }

        // This is called whether or not a session arrived, so the caller must check both
        // arguments.
        this.callback.invoke(sessionInfo, error);
    }
}
