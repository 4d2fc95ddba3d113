/*
 * Handles a chat-member result by storing its member names and extras in the repository under the
 * transaction id, then calls the callback with null; any error is passed on instead, with nothing
 * stored.
 */
package com.kakao.sdk.friend.core.datasource

import com.kakao.sdk.friend.core.network.model.PickerChatMemberInfo

internal class ChatMemberInfoHandler(
    private val callback: (Throwable?) -> Unit,
    private val dataSource: PickerRepository,
    private val transactionId: String
) : (PickerChatMemberInfo?, Throwable?) -> Unit {

    override fun invoke(info: PickerChatMemberInfo?, exception: Throwable?) {
        if (exception != null) {
            callback(exception)
            return
        }
        info ?: return

        dataSource.memberNames[transactionId] = info.memberNames
        dataSource.memberExtras[transactionId] = info.extras

        callback(null)
    }
}
