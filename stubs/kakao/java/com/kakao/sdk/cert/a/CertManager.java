// Stand-in for the Kakao SDK's certificate session manager: sessions in memory by cert type, and
// their persisted JSON in a key-value store under sessionKey(type).
package com.kakao.sdk.cert.a;

import com.kakao.sdk.auth.model.CertType;
import com.kakao.sdk.common.util.PersistentKVStore;

import java.util.HashMap;

public final class CertManager {
    public final PersistentKVStore store;
    public final HashMap<String, Object> sessions = new HashMap<>();

    public CertManager(PersistentKVStore store) {
        this.store = store;
    }

    public static String sessionKey(CertType type) {
        return "com.kakao.sdk.cert.session." + type.getValue();
    }
}
