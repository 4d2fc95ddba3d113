package com.navercorp.nid;

import android.content.Context;

import com.navercorp.nid.core.data.datastore.NidOAuthInitializingCallback;
import com.navercorp.nid.oauth.util.NidOAuthCallback;

import standin.StandInAccount;

/**
 * Stand-in for the Naver login SDK (not served): initialising succeeds, and log-in gives an access
 * token for the stand-in account (standin.StandInAccount).
 */
public final class NidOAuth {

    public static final NidOAuth INSTANCE = new NidOAuth();

    private String accessToken;

    private NidOAuth() {}

    public void initialize(Context context, String clientId, String clientSecret, String clientName,
                           NidOAuthInitializingCallback callback) {
        callback.onSuccess();
    }

    public void requestLogin(Context context, NidOAuthCallback callback) {
        accessToken = StandInAccount.token("naver");
        callback.onSuccess();
    }

    public String getAccessToken() {
        return accessToken;
    }
}
