// Stand-in for the Kakao SDK's SharingResult: the intent that hands a message to KakaoTalk.
package com.kakao.sdk.share.model

import android.content.Intent

data class SharingResult(val intent: Intent)
