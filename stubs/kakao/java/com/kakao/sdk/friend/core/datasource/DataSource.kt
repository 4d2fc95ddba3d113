// Stand-ins for the Kakao SDK friend picker's DataSource (what a picker repository offers) and
// the Retrofit callbacks that hand its answers to the handlers.
package com.kakao.sdk.friend.core.datasource

import com.kakao.sdk.friend.core.listener.ChatListListener
import com.kakao.sdk.friend.core.model.PickerFriendFilter
import com.kakao.sdk.friend.core.network.model.PickerChatMemberInfo
import com.kakao.sdk.friend.core.network.model.PickerChats
import com.kakao.sdk.friend.core.network.model.PickerScopeGroup
import com.kakao.sdk.friend.core.network.model.PickerUsers
import com.kakao.sdk.network.ApiCallback
import kotlinx.serialization.json.JsonObject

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

internal class PickerUsersCallback(private val handler: (PickerUsers?, Throwable?) -> Unit) : ApiCallback<PickerUsers>(false) {
    override fun onComplete(result: PickerUsers?, error: Throwable?) = handler(result, error)
}

internal class PickerChatsCallback(private val handler: (PickerChats?, Throwable?) -> Unit) : ApiCallback<PickerChats>(false) {
    override fun onComplete(result: PickerChats?, error: Throwable?) = handler(result, error)
}

internal class PickerMemberCallback(private val handler: (PickerChatMemberInfo?, Throwable?) -> Unit) :
    ApiCallback<PickerChatMemberInfo>(false) {
    override fun onComplete(result: PickerChatMemberInfo?, error: Throwable?) = handler(result, error)
}

internal class ChatListCallback(private val listener: ChatListListener) : ApiCallback<JsonObject>(false) {
    override fun onComplete(result: JsonObject?, error: Throwable?) = listener.onResult(result, error)
}
