// Stand-ins for the Kakao SDK friend picker's API answers, with what the picker's handlers read:
// names of the members, the friends list (elements) and its paging (total count), the chats, and
// a chat's member names and extras.
package com.kakao.sdk.friend.core.network.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
class PickerUsers(
    @SerialName("member_names") val memberNames: Map<String, String> = emptyMap(),
    val friends: PickerFriendList = PickerFriendList(),
    @SerialName("total_count") val totalCount: Int = 0
)

@Serializable
class PickerFriendList(val elements: List<JsonObject>? = null)

@Serializable
class PickerChats(val chats: List<JsonObject>? = null)

@Serializable
class PickerChatMemberInfo(
    @SerialName("member_names") val memberNames: Map<String, String> = emptyMap(),
    val extras: JsonObject = JsonObject(emptyMap())
)

enum class PickerScopeGroup { FRIEND, CHAT }
