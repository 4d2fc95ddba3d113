package com.navercorp.nid.oauth.util;

/** Stand-in for the Naver login SDK's log-in callback. */
public interface NidOAuthCallback {
    void onSuccess();

    void onFailure(String errorCode, String errorDesc);
}
