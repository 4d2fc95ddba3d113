package com.navercorp.nid.core.data.datastore;

/** Stand-in for the Naver login SDK's initialising callback. */
public interface NidOAuthInitializingCallback {
    void onSuccess();

    void onFailure(Exception e);
}
