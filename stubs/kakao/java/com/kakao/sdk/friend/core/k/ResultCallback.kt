// Stand-in for the Kakao SDK friend picker's ResultCallback: the receiver that a picker screen
// answers; a result other than RESULT_OK reaches the callback as Cancelled.
package com.kakao.sdk.friend.core.k

import android.app.Activity
import android.os.Bundle
import android.os.ResultReceiver
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.common.util.SdkLog
import com.kakao.sdk.friend.core.model.SelectedChat
import com.kakao.sdk.friend.core.model.SelectedUsers

class ResultCallback(
    private val name: String,
    private val callback: (SelectedUsers?, SelectedChat?, Throwable?) -> Unit
) : ResultReceiver(null) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        SdkLog.i("$name result: $resultCode")
        if (resultCode != Activity.RESULT_OK) callback(null, null, ClientError(ClientErrorCause.Cancelled, "cancelled."))
    }
}
