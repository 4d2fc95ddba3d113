// Stand-in for the Kakao SDK friend picker's base screen: back presses go to
// CancelOnBackPressedCallback, and finishWithError ends the screen with RESULT_CANCELED and the
// error under the extra "error".
package com.kakao.sdk.friend.core.l;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.kakao.sdk.common.model.ClientError;

public class BaseActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new CancelOnBackPressedCallback(this));
    }

    public void finishWithError(ClientError error) {
        setResult(RESULT_CANCELED, new Intent().putExtra("error", error));
        finish();
    }
}
