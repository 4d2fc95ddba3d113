package com.kakao.sdk.v2.all;

public final class R {
   private R() {
   }
}
