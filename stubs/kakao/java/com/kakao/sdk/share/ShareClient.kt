// Stand-in for the Kakao SDK's ShareClient: KakaoTalk is not installed here, so sharing through
// it is never available and a share request answers with an error.
package com.kakao.sdk.share

import android.content.Context
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.share.model.SharingResult
import com.kakao.sdk.template.model.TextTemplate

class ShareClient {

    fun isKakaoTalkSharingAvailable(context: Context): Boolean = false

    fun shareDefault(
        context: Context,
        defaultTemplate: TextTemplate,
        serverCallbackArgs: Map<String, String>?,
        shareType: Any?,
        limit: Int?,
        callback: (sharingResult: SharingResult?, error: Throwable?) -> Unit
    ) {
        callback(null, ClientError(ClientErrorCause.NotSupported, "KakaoTalk is not installed."))
    }

    companion object {
        @JvmStatic
        val instance: ShareClient by lazy { ShareClient() }
    }
}
