package com.kakao.sdk.v2.cert;

public final class R {
   private R() {
   }
}
