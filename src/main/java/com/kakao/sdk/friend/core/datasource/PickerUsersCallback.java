/*
 * Relays the completion of a PickerUsers request to a friends handler, passing users and error in
 * one invoke without inspecting either.
 */
package com.kakao.sdk.friend.core.datasource;

import com.kakao.sdk.friend.core.network.model.PickerUsers;
import com.kakao.sdk.network.ApiCallback;

import kotlin.jvm.functions.Function2;

public final class PickerUsersCallback extends ApiCallback<PickerUsers> {
   /**
    * Invoked once for each completion, with users first and the error second.
    */
   public final Function2 handler;

   public PickerUsersCallback(FriendsHandler handler) {
      super(false);
      this.handler = handler;
   }

   @Override
   public final void onComplete(PickerUsers users, Throwable error) {
      // On failure the handler receives null users plus the error.
      this.handler.invoke(users, error);
   }
}
