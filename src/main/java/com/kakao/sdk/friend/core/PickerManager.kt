/*
 * Starts friend, chat-member, chat and tab pickers, either as embedded fragments or as launched
 * screens. Every method except startActivityForFriend follows the same order. It validates the
 * params with InternalPickerManager.checkParams and, on a ClientError, passes the error to the
 * callback and returns. It then builds a PickerRequest from the credentials held by
 * internalPickerManager and asks the repository for the data the picker shows. That call carries
 * the request's transactionId and a result callback that keeps the request. startActivityForFriend
 * skips these steps and hands everything to InternalPickerManager.
 */
package com.kakao.sdk.friend.core

import android.content.Context
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.friend.core.datasource.PickerRepository
import com.kakao.sdk.friend.core.internal.InternalChatParams
import com.kakao.sdk.friend.core.internal.InternalFriendsParams
import com.kakao.sdk.friend.core.internal.InternalTabParams
import com.kakao.sdk.friend.core.internal.PickerViewType
import com.kakao.sdk.friend.core.manager.ChatMemberPickerCallback
import com.kakao.sdk.friend.core.manager.ChatPickerCallback
import com.kakao.sdk.friend.core.manager.FriendPickerCallback
import com.kakao.sdk.friend.core.manager.InternalPickerManager
import com.kakao.sdk.friend.core.manager.TabPickerCallback
import com.kakao.sdk.friend.core.model.CustomSection
import com.kakao.sdk.friend.core.model.PickerChatFilter
import com.kakao.sdk.friend.core.model.SelectedChat
import com.kakao.sdk.friend.core.model.SelectedUsers
import com.kakao.sdk.friend.core.i.PickerRequest
import com.kakao.sdk.friend.core.i.PickerRequestFactory
import com.kakao.sdk.friend.core.util.ParameterConverter
import com.kakao.sdk.friend.core.view.PickerFragment

internal class PickerManager(
    appKey : String,
    accessToken: String,
    kaHeader: String
) {

    /**
     * Every request reads appKey, accessToken and kaHeader back from this object, since the
     * constructor parameters are not kept as fields.
     */
    private val internalPickerManager = InternalPickerManager(appKey, accessToken, kaHeader)

    fun createEmbedChatMemberPicker(
        isSingle: Boolean,
        chatId: Long,
        params: InternalFriendsParams,
        selectedUuids: List<String>?,
        friendsOnly: Boolean?,
        callback: (pickerFragment: PickerFragment?, error: Throwable?) -> Unit
    ) {
        try {
            // The second argument is fixed at false here, whereas createEmbedFriendPicker passes
            // isSingle.
            InternalPickerManager.checkParams(params, false)
        } catch (e: ClientError) {
            callback(null, e)
            return
        }
        // multiSelectable is the inverse of isSingle. The receiver is null, so unlike the activity
        // pickers no event tracker is attached. selectedUuids become the preselected ids.
        val request = PickerRequestFactory.createPickerRequest(
            internalPickerManager.appKey,
            internalPickerManager.accessToken,
            internalPickerManager.kaHeader,
            PickerViewType.EMBED,
            params,
            multiSelectable = !isSingle,
            receiver = null,
            preselectedIds = selectedUuids
        )
        // The repository call carries this transactionId, which links the fetched data to the
        // request.
        val transactionId = request.transactionId
        val resultCallback = ChatMemberPickerCallback(callback, request)
        // The `as` cast throws ClassCastException if the repository is not a PickerRepository; the
        // same cast appears in every method below.
        val repository = internalPickerManager.repository as PickerRepository
        repository.requestChatMembers(
            internalPickerManager.accessToken,
            internalPickerManager.kaHeader,
            transactionId,
            chatId,
            friendsOnly,
            resultCallback
        )
    }

    fun createEmbedFriendPicker(
        params: InternalFriendsParams,
        isSingle: Boolean,
        selectedUuids: List<String>?,
        customSection: CustomSection?,
        customUuids: List<String>? = null,
        callback: (pickerFragment: PickerFragment?, error: Throwable?) -> Unit
    ) {
        try {
            InternalPickerManager.checkParams(params, isSingle)
        } catch (e: ClientError) {
            callback(null, e)
            return
        }
        // The arguments are positional: !isSingle is multiSelectable, null is the receiver, and
        // the custom section and its uuids follow the preselected ids.
        val request = PickerRequestFactory.createPickerRequestWithSection(
            internalPickerManager.appKey,
            internalPickerManager.accessToken,
            internalPickerManager.kaHeader,
            PickerViewType.EMBED,
            params,
            !isSingle,
            null,
            customSection,
            selectedUuids,
            customUuids
        )
        val transactionId = request.transactionId
        // Only the friend filter and country-code filters from params reach requestFriends; the
        // remaining params travel inside the request.
        val friendFilter = params.friendFilter
        val countryCodeFilters = params.countryCodeFilters
        val resultCallback = FriendPickerCallback(callback, request)
        val repository = internalPickerManager.repository as PickerRepository
        repository.requestFriends(
            internalPickerManager.accessToken,
            internalPickerManager.kaHeader,
            transactionId,
            friendFilter,
            countryCodeFilters,
            resultCallback
        )
    }

    fun startActivityForChat(
        context: Context,
        viewType: PickerViewType,
        param: InternalChatParams,
        isSingle: Boolean,
        callback: (selectedUsers: SelectedUsers?, selectedChat: SelectedChat?, error: Throwable?) -> Unit
    ) {
        try {
            InternalPickerManager.checkParams(param, false)
        } catch (e: ClientError) {
            callback(null, null, e)
            return
        }
        // The tracker is labelled "Chat Picker", wraps the caller's callback and becomes the
        // request's receiver.
        val eventTracker = InternalPickerManager.createEventTracker("Chat Picker", callback)
        val request = PickerRequest(
            internalPickerManager.accessToken,
            internalPickerManager.appKey,
            internalPickerManager.kaHeader,
            multiSelectable = !isSingle,
            viewType = viewType,
            viewSettings = ParameterConverter.toViewSettingParams(param),
            chatParams = param,
            receiver = eventTracker
        )
        // 채팅방 필터가 없으면 일반 채팅방만 조회
        val chatFilters = param.chatFilters
        // For example, null or an empty list becomes [REGULAR], while [REGULAR, OPEN] is kept as
        // given. The filters are then sent as their value strings.
        val filters = if (chatFilters.isNullOrEmpty()) listOf(PickerChatFilter.REGULAR) else chatFilters
        val transactionId = request.transactionId
        // The context is handed to ChatPickerCallback together with the request, since this method
        // does not use it itself.
        val resultCallback = ChatPickerCallback(callback, context, request)
        val repository = internalPickerManager.repository as PickerRepository
        repository.requestChatList(
            internalPickerManager.accessToken,
            internalPickerManager.kaHeader,
            transactionId,
            filters.map { it.value },
            resultCallback
        )
    }

    fun startActivityForTab(
        context: Context,
        isSingle: Boolean,
        viewType: PickerViewType,
        params: InternalTabParams,
        callback: (selectedUsers: SelectedUsers?, selectedChat: SelectedChat?, error: Throwable?) -> Unit
    ) {
        try {
            InternalPickerManager.checkParams(params, false)
        } catch (e: ClientError) {
            callback(null, null, e)
            return
        }
        // One InternalTabParams produces the friends, chat and view-setting params, and the
        // request carries those along with the original tab params.
        val eventTracker = InternalPickerManager.createEventTracker("Tab Picker", callback)
        val friendsParams = ParameterConverter.toFriendsParams(params)
        val chatParams = ParameterConverter.toChatParams(params)
        val viewSettingParams = ParameterConverter.toViewSettingParams(params)
        val request = PickerRequest(
            internalPickerManager.accessToken,
            internalPickerManager.appKey,
            internalPickerManager.kaHeader,
            multiSelectable = !isSingle,
            viewType = viewType,
            viewSettings = viewSettingParams,
            friendsParams = friendsParams,
            chatParams = chatParams,
            tabParams = params,
            receiver = eventTracker
        )
        val transactionId = request.transactionId
        // Only friend data is requested here, filtered by the nested friendsParams.
        // TabPickerCallback also receives internalPickerManager, the params and the context.
        val friendFilter = params.friendsParams.friendFilter
        val countryCodeFilters = params.friendsParams.countryCodeFilters
        val resultCallback = TabPickerCallback(callback, internalPickerManager, params, request, context)
        val repository = internalPickerManager.repository as PickerRepository
        repository.requestFriends(
            internalPickerManager.accessToken,
            internalPickerManager.kaHeader,
            transactionId,
            friendFilter,
            countryCodeFilters,
            resultCallback
        )
    }

    fun startActivityForFriend(
        context: Context,
        isSingle: Boolean,
        viewType: PickerViewType,
        param: InternalFriendsParams,
        selectedUuids: List<String>? = null,
        customSection: CustomSection? = null,
        callback: (selectedUsers: SelectedUsers?, error: Throwable?) -> Unit
    ) {
        // No checkParams call or request building happens at this level: all arguments, including
        // the null defaults, are forwarded unchanged.
        internalPickerManager.startFriendPicker(
            context,
            isSingle,
            viewType,
            param,
            selectedUuids,
            customSection,
            callback
        )
    }
}
