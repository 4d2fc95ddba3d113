// Stand-ins for the Kakao SDK friend picker's Retrofit APIs on the kapi host: friends, chats,
// chat members (user token) and the users' scopes (app key).
package com.kakao.sdk.friend.core.network

import com.kakao.sdk.friend.core.model.PickerFriendFilter
import com.kakao.sdk.friend.core.network.model.PickerChatMemberInfo
import com.kakao.sdk.friend.core.network.model.PickerChats
import com.kakao.sdk.friend.core.network.model.PickerScopeGroup
import com.kakao.sdk.friend.core.network.model.PickerUsers
import kotlinx.serialization.json.JsonObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

internal interface FriendApi {
    @GET("v1/api/talk/friends")
    fun friends(
        @Header("Authorization") authorization: String, @Header("KA") kaHeader: String,
        @Header("Transaction-Id") transactionId: String, @Query("friend_filter") friendFilter: PickerFriendFilter,
        @Query("limit") limit: Int, @Query("usable_scope") usableScope: String?
    ): Call<PickerUsers>

    @GET("v1/api/talk/chats")
    fun chatList(
        @Header("Authorization") authorization: String, @Header("KA") kaHeader: String,
        @Header("Transaction-Id") transactionId: String, @Query("usable_scope") usableScope: String?, @Query("limit") limit: Int
    ): Call<PickerChats>

    @GET("v1/api/talk/chat/members")
    fun chatMembers(
        @Header("Authorization") authorization: String, @Header("KA") kaHeader: String,
        @Header("Transaction-Id") transactionId: String, @Query("chat_id") chatId: Long, @Query("display_extra") displayExtra: Boolean?
    ): Call<PickerChatMemberInfo>
}

internal interface UserScopeApi {
    @GET("v2/app/users/scopes")
    fun userScopes(
        @Header("Authorization") authorization: String, @Header("KA") kaHeader: String,
        @Header("Transaction-Id") transactionId: String, @Query("scope_group") scopeGroup: PickerScopeGroup,
        @Query("target_ids") targetIds: String, @Query("admin") admin: Int
    ): Call<List<JsonObject>>
}
