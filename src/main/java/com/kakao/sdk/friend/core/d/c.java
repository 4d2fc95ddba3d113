package com.kakao.sdk.friend.core.d;

import com.kakao.sdk.network.ApiCallback;

import java.util.List;

import kotlin.jvm.functions.Function2;

/**
 * Passes the raw SDK result and error to a two-argument listener; the cast to List is unchecked.
 */
public final class c extends ApiCallback {
   public final Function2 a;

   public c(com.kakao.sdk.friend.core.m.h listener) {
      super(false);
      this.a = listener;
   }

   @Override
   public final void onComplete(Object result, Throwable error) {
      List list = (List)result;
      this.a.invoke(list, error);
   }
}
