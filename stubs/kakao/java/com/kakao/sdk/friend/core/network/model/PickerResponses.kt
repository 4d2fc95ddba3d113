// Stand-ins for the Kakao SDK friend picker's API answers. The one-letter accessors are the ones
// the picker's handlers read: names of the members, the friends list (elements) and its paging
// (total count), the chats, and a chat's member names and extras.
package com.kakao.sdk.friend.core.network.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
class PickerUsers(
    @SerialName("member_names") val memberNames: Map<String, String> = emptyMap(),
    val friends: PickerFriendList = PickerFriendList(),
    @SerialName("total_count") val totalCount: Int = 0
) {
    fun a(): Any = memberNames
    fun b(): PickerFriendList = friends
    fun c(): Any = totalCount
}

@Serializable
class PickerFriendList(val elements: List<JsonObject>? = null) {
    fun a(): Any? = elements
}

@Serializable
class PickerChats(val chats: List<JsonObject>? = null) {
    fun a(): Any? = chats
}

@Serializable
class PickerChatMemberInfo(
    @SerialName("member_names") val memberNames: Map<String, String> = emptyMap(),
    val extras: JsonObject = JsonObject(emptyMap())
) {
    fun a(): Any = extras
    fun b(): Any = memberNames
}

enum class PickerScopeGroup { FRIEND, CHAT }
