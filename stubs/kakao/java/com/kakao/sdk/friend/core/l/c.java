// Stand-in for the Kakao SDK friend picker's base screen: back presses go to the callback a, and
// a(error) ends the screen with RESULT_CANCELED and the error under the extra "error".
package com.kakao.sdk.friend.core.l;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.kakao.sdk.common.model.ClientError;

public class c extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new a(this));
    }

    public void a(ClientError error) {
        setResult(RESULT_CANCELED, new Intent().putExtra("error", error));
        finish();
    }
}
