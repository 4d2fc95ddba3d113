/*
 * Sends friend, chat, chat-member and user-scope requests and keeps each successful response in
 * maps keyed by transaction id, so several picker sessions can hold data side by side. Each
 * request method enqueues an asynchronous call whose handler writes into these maps before calling
 * back, so callers read the maps only after a null callback and call clear when the transaction
 * ends. Retrofit and both API services are built lazily on first request.
 */
package com.kakao.sdk.friend.core.datasource

import com.kakao.sdk.common.util.KakaoJson
import com.kakao.sdk.common.util.SdkLog
import com.kakao.sdk.friend.core.listener.ChatListListener
import com.kakao.sdk.friend.core.model.PickerFriendFilter
import com.kakao.sdk.friend.core.network.FriendApi
import com.kakao.sdk.friend.core.network.UserScopeApi
import com.kakao.sdk.friend.core.network.model.PickerScopeGroup
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.concurrent.ConcurrentHashMap

internal class PickerRepository : DataSource {

    /**
     * Read by both API providers, so the two services share one Retrofit and one OkHttpClient.
     */
    internal val retrofitLazy: Lazy<Retrofit>
    private val friendApiLazy: Lazy<FriendApi>
    private val scopesApiLazy: Lazy<UserScopeApi>

    /**
     * Values are typed Any, so readers must cast; concurrent maps allow writes and reads from
     * different threads.
     */
    internal val friends = ConcurrentHashMap<String, Any>()
    internal val friendsPaging = ConcurrentHashMap<String, Any>()
    internal val chats = ConcurrentHashMap<String, Any>()
    internal val memberExtras = ConcurrentHashMap<String, Any>()
    internal val memberNames = ConcurrentHashMap<String, Any>()

    init {
        // Passing this works because each provider runs only when its lazy is first read, after
        // init has assigned retrofitLazy.
        retrofitLazy = lazy(RetrofitProvider(OkHttpClient.Builder().build()))
        friendApiLazy = lazy(FriendApiProvider(this))
        scopesApiLazy = lazy(ScopeApiProvider(this))
    }

    override fun requestFriends(
        accessToken: String,
        userAgent: String,
        transactionId: String,
        friendFilter: PickerFriendFilter,
        usableScope: List<Int>?,
        callback: (Throwable?) -> Unit
    ) {
        friendApiLazy.value
            .friends(
                "Bearer $accessToken", userAgent, transactionId, friendFilter, 10_000, usableScope?.joinToString(",")
            )
            .enqueue(
                PickerUsersCallback(
                    FriendsHandler(callback, this, transactionId)
                )
            )
    }

    override fun requestChatList(
        accessToken: String, userAgent: String, transactionId: String, usableScope: List<Int>?, callback: (Throwable?) -> Unit
    ) {
        friendApiLazy.value
            .chatList("Bearer $accessToken", userAgent, transactionId, usableScope?.joinToString(","), 10_000)
            .enqueue(PickerChatsCallback(ChatListHandler(callback, this, transactionId)))
    }

    override fun requestChatMembers(
        accessToken: String, userAgent: String, transactionId: String, chatId: Long, displayExtra: Boolean?, callback: (Throwable?) -> Unit
    ) {
        friendApiLazy.value
            .chatMembers("Bearer $accessToken", userAgent, transactionId, chatId, displayExtra)
            .enqueue(PickerMemberCallback(ChatMemberInfoHandler(callback, this, transactionId)))
    }

    /**
     * Authorized with the app key, not the user token, and the listener gets the result directly
     * instead of it being stored.
     */
    override fun requestUserScopes(
        appKey: String,
        kaHeader: String,
        transactionId: String,
        scopeGroup: PickerScopeGroup,
        targetIds: ArrayList<Long>,
        admin: Int,
        callback: ChatListListener
    ) {
        scopesApiLazy.value
            .userScopes(
                "KakaoAK $appKey", kaHeader, transactionId, scopeGroup,
                KakaoJson.json.encodeToString(ListSerializer(Long.Companion.serializer()), targetIds), admin
            )
            .enqueue(ChatListCallback(callback))
    }

    /**
     * Removing an absent id does nothing, so clearing twice or before any response only logs.
     */
    override fun clear(transactionId: String) {
        try {
            friends.remove(transactionId)
            friendsPaging.remove(transactionId)
            chats.remove(transactionId)
            memberExtras.remove(transactionId)
            memberNames.remove(transactionId)
            SdkLog.d("DataSource cleared for transactionId: $transactionId")
        } catch (e: Exception) {
            SdkLog.e("Error clearing data for transactionId $transactionId: ${e.message}")
        }
    }

}
