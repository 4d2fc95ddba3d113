// Stand-in for the Kakao SDK's KakaoSdk: its settings. The API host is the system property
// kakao.kapi.host (default kapi.kakao.com), the web sharer's kakao.sharer.host (default
// sharer.kakao.com), the app key kakao.app.key.
package com.kakao.sdk.common

import android.os.Build

object KakaoSdk {
    val hosts = Hosts()
    val appKey: String get() = System.getProperty("kakao.app.key", "standin-app-key")
    val kaHeader: String get() = "sdk/standin os/android-${Build.VERSION.SDK_INT}"
}

class Hosts {
    val kapi: String get() = System.getProperty("kakao.kapi.host", "kapi.kakao.com")
    val sharer: String get() = System.getProperty("kakao.sharer.host", "sharer.kakao.com")
}
