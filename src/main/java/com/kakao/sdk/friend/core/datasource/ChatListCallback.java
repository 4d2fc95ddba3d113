/*
 * Adapts an ApiCallback for a list of JSON objects to a listener; each completion forwards the
 * list and the throwable together in one invoke.
 */
package com.kakao.sdk.friend.core.datasource;

import com.kakao.sdk.friend.core.listener.ChatListListener;
import com.kakao.sdk.network.ApiCallback;

import java.util.List;

import kotlin.jvm.functions.Function2;
import kotlinx.serialization.json.JsonObject;

/**
 * Passes the list result and error to a two-argument listener.
 */
public final class ChatListCallback extends ApiCallback<List<JsonObject>> {
   public final Function2 listener;

   public ChatListCallback(ChatListListener listener) {
      super(false);
      this.listener = listener;
   }

   @Override
   public final void onComplete(List<JsonObject> list, Throwable error) {
      // No null check here, so the listener must look at the error itself to tell failure from
      // success.
      this.listener.invoke(list, error);
   }
}
