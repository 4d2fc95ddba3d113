// Stand-in for the Kakao SDK's SdkLog: writes to the Android log.
package com.kakao.sdk.common.util

import android.util.Log

class SdkLog {
    companion object {
        fun d(msg: String) { Log.d("KakaoSdk", msg) }
        fun i(msg: String) { Log.i("KakaoSdk", msg) }
        fun e(msg: String) { Log.e("KakaoSdk", msg) }
    }
}
