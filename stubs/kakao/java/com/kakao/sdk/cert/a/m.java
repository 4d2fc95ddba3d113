// Stand-in for the Kakao SDK's certificate session manager: sessions in memory by cert type (e),
// and their persisted JSON in a key-value store (c) under d(type).
package com.kakao.sdk.cert.a;

import com.kakao.sdk.auth.model.CertType;
import com.kakao.sdk.common.util.PersistentKVStore;

import java.util.HashMap;

public final class m {
    public final PersistentKVStore c;
    public final HashMap<String, Object> e = new HashMap<>();

    public m(PersistentKVStore store) {
        this.c = store;
    }

    public static String d(CertType type) {
        return "com.kakao.sdk.cert.session." + type.getValue();
    }
}
