package com.kakao.sdk.friend.core.d;

import com.kakao.sdk.friend.core.network.model.PickerChats;
import com.kakao.sdk.network.ApiCallback;

import kotlin.jvm.functions.Function2;

/**
 * Forwards the chats result and error unchanged to the handler; the cast is unchecked.
 */
public final class h extends ApiCallback {
   public final Function2 a;

   public h(e handler) {
      super(false);
      this.a = handler;
   }

   @Override
   public final void onComplete(Object result, Throwable error) {
      PickerChats chats = (PickerChats)result;
      this.a.invoke(chats, error);
   }
}
