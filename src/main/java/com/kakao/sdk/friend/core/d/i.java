package com.kakao.sdk.friend.core.d;

import com.kakao.sdk.friend.core.network.model.PickerUsers;
import com.kakao.sdk.network.ApiCallback;

import kotlin.jvm.functions.Function2;

public final class i extends ApiCallback {
   public final Function2 a;

   public i(f handler) {
      super(false);
      this.a = handler;
   }

   @Override
   public final void onComplete(Object result, Throwable error) {
      // Casting null succeeds, so on failure the handler receives null users plus the error.
      PickerUsers users = (PickerUsers)result;
      this.a.invoke(users, error);
   }
}
