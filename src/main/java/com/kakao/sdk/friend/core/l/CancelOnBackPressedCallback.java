/*
 * A back-press handler that is enabled from construction. When the activity's fragment back stack
 * is empty, it logs and finishes the activity with a Cancelled ClientError.
 */
package com.kakao.sdk.friend.core.l;

import androidx.activity.OnBackPressedCallback;

import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;
import com.kakao.sdk.common.util.SdkLog;

public final class CancelOnBackPressedCallback extends OnBackPressedCallback {
   public final BaseActivity activity;

   public CancelOnBackPressedCallback(BaseActivity activity) {
      super(true);
      this.activity = activity;
   }

   @Override
   public final void handleOnBackPressed() {
      // With entries on the back stack, this callback takes no action of its own.
      if (this.activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
         SdkLog.Companion.i("BaseActivity onBackPressedDispatcher");
         this.activity.finishWithError(new ClientError(ClientErrorCause.Cancelled, "cancelled."));
      }

   }
}
