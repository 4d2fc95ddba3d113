/*
 * Checks two session callbacks built on CertManager: for K2220 and for K3220 a fresh manager over
 * one SharedPreferences file receives a failure first and a session second. The callback records
 * what the manager and the preferences hold at the moment it runs, showing that on success the
 * session is saved in memory and as JSON under its type's key before the caller is told, and on
 * failure nothing is saved.
 */
package com.kakao.sdk.cert.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;

import com.kakao.sdk.auth.model.CertType;
import com.kakao.sdk.cert.model.SessionInfo;
import com.kakao.sdk.common.util.SharedPrefsWrapper;
import com.kakao.sdk.network.ApiCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

@RunWith(RobolectricTestRunner.class)
public class CertSessionCallbackTest {
    @Test
    public void sessionCallbacksStoreTheSessionUnderTheirCertTypeBeforeCallingBack() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cert", Context.MODE_PRIVATE);
        // Both types share the "cert" file; keys from CertManager.sessionKey(type) keep the second
        // pass from reading what the first stored.
        for (CertType type : new CertType[] {CertType.K2220, CertType.K3220}) {
            CertManager manager = new CertManager(new SharedPrefsWrapper(prefs));
            List<String> seen = new ArrayList<>();
            Function2<Object, Object, Unit> callback = (session, error) -> {
                // What is stored when the callback runs
                seen.add(session + " " + error + " " + manager.sessions.get(type.getValue()) + " " + prefs.getString(CertManager.sessionKey(type), null));
                return Unit.INSTANCE;
            };
            ApiCallback cb = type == CertType.K2220 ? new K2220SessionCallback(manager, callback) : new K3220SessionCallback(manager, callback);
            SessionInfo session = new SessionInfo("tx-" + type, 1700000000L);

            RuntimeException failure = new RuntimeException("denied");
            // A failure passes a null session and stores nothing, so both stored values read null.
            cb.onComplete(null, failure);
            assertEquals("null " + failure + " null null", seen.get(0));

            cb.onComplete(session, null);
            // The stored JSON holds txId then expiredAt, taken from the SessionInfo.
            assertEquals(session + " null " + session + " {\"txId\":\"tx-" + type + "\",\"expiredAt\":1700000000}", seen.get(1));
            assertSame(session, manager.sessions.get(type.getValue()));
            // A session stored under one type leaves the other type's slot empty.
            assertNull(manager.sessions.get((type == CertType.K2220 ? CertType.K3220 : CertType.K2220).getValue()));
        }
    }
}
