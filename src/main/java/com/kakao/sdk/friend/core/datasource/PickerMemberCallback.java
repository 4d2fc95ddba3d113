/*
 * Connects a chat-member-info request to a handler: onComplete passes the info and the error
 * straight on in a single invoke.
 */
package com.kakao.sdk.friend.core.datasource;

import com.kakao.sdk.friend.core.network.model.PickerChatMemberInfo;
import com.kakao.sdk.network.ApiCallback;

import kotlin.jvm.functions.Function2;

public final class PickerMemberCallback extends ApiCallback<PickerChatMemberInfo> {
   /**
    * Held as Function2 and invoked with two arguments: info first, error second.
    */
   public final Function2 handler;

   public PickerMemberCallback(ChatMemberInfoHandler handler) {
      super(false);
      this.handler = handler;
   }

   @Override
   public final void onComplete(PickerChatMemberInfo info, Throwable error) {
      // On failure the handler gets null info together with the error.
      this.handler.invoke(info, error);
   }
}
