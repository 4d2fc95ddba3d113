/*
 * Bridges the completion of a PickerChats request to a handler function, with one handler call per
 * completion.
 */
package com.kakao.sdk.friend.core.datasource;

import com.kakao.sdk.friend.core.network.model.PickerChats;
import com.kakao.sdk.network.ApiCallback;

import kotlin.jvm.functions.Function2;

/**
 * Forwards the chats result and error unchanged to the handler.
 */
public final class PickerChatsCallback extends ApiCallback<PickerChats> {
   public final Function2 handler;

   public PickerChatsCallback(ChatListHandler handler) {
      super(false);
      this.handler = handler;
   }

   /**
    * Both arguments are passed whichever is set, so the handler decides between success and
    * failure.
    */
   @Override
   public final void onComplete(PickerChats chats, Throwable error) {
      this.handler.invoke(chats, error);
   }
}
