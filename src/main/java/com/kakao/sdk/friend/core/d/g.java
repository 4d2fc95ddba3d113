package com.kakao.sdk.friend.core.d;

import com.kakao.sdk.friend.core.network.model.PickerChatMemberInfo;
import com.kakao.sdk.network.ApiCallback;

import kotlin.jvm.functions.Function2;

public final class g extends ApiCallback {
   public final Function2 a;

   public g(d handler) {
      super(false);
      this.a = handler;
   }

   @Override
   public final void onComplete(Object result, Throwable error) {
      // Casting null succeeds, so on failure the handler gets null info together with the error.
      PickerChatMemberInfo info = (PickerChatMemberInfo)result;
      this.a.invoke(info, error);
   }
}
