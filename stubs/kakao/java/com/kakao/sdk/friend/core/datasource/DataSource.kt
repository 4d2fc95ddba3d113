// Stand-in for the Kakao SDK friend picker's DataSource: what a picker repository offers.
package com.kakao.sdk.friend.core.datasource

import com.kakao.sdk.friend.core.listener.ChatListListener
import com.kakao.sdk.friend.core.model.PickerFriendFilter
import com.kakao.sdk.friend.core.network.model.PickerScopeGroup

internal interface DataSource {
    fun requestFriends(
        accessToken: String, userAgent: String, transactionId: String, friendFilter: PickerFriendFilter,
        usableScope: List<Int>?, callback: (Throwable?) -> Unit
    )

    fun requestChatList(accessToken: String, userAgent: String, transactionId: String, usableScope: List<Int>?, callback: (Throwable?) -> Unit)

    fun requestChatMembers(
        accessToken: String, userAgent: String, transactionId: String, chatId: Long, displayExtra: Boolean?, callback: (Throwable?) -> Unit
    )

    fun requestUserScopes(
        appKey: String, kaHeader: String, transactionId: String, scopeGroup: PickerScopeGroup,
        targetIds: ArrayList<Long>, admin: Int, callback: ChatListListener
    )

    fun clear(transactionId: String)
}
