/*
 * Handles a chat-list result by storing its chat list in the repository under the transaction id,
 * then calls the callback with null; an error is passed on instead, with nothing stored.
 */
package com.kakao.sdk.friend.core.datasource

import com.kakao.sdk.friend.core.network.model.PickerChats

internal class ChatListHandler(
    private val callback: (Throwable?) -> Unit,
    private val dataSource: PickerRepository,
    private val transactionId: String
) : (PickerChats?, Throwable?) -> Unit {
    override fun invoke(chats: PickerChats?, exception: Throwable?) {
        if (exception != null) {
            callback(exception)
            return
        }
        chats ?: return

        chats.chats?.let {
            dataSource.chats[transactionId] = it
        }
        callback(null)
    }
}
