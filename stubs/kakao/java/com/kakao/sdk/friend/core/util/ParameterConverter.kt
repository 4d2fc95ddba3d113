// Stand-in for the Kakao SDK friend picker's ParameterConverter: turns picker params into the view
// settings (title, pickable counts; defaults 1 and 30) and splits tab params into friends and chats.
package com.kakao.sdk.friend.core.util

import com.kakao.sdk.friend.core.i.ViewSettingParams
import com.kakao.sdk.friend.core.internal.InternalChatParams
import com.kakao.sdk.friend.core.internal.InternalFriendsParams
import com.kakao.sdk.friend.core.internal.InternalTabParams
import com.kakao.sdk.friend.core.model.OpenPickerFriendRequestParams

internal object ParameterConverter {
    fun toViewSettingParams(params: InternalFriendsParams) =
        ViewSettingParams(params.title ?: "친구 선택", params.minPickableCount ?: 1, params.maxPickableCount ?: 30)

    fun toViewSettingParams(params: InternalChatParams) =
        ViewSettingParams(params.title ?: "채팅방 선택", params.minPickableCount ?: 1, params.maxPickableCount ?: 30)

    fun toViewSettingParams(params: InternalTabParams) =
        toViewSettingParams(params.friendsParams).copy(title = params.title ?: "친구 선택")

    fun toFriendsParams(params: InternalTabParams) = params.friendsParams

    fun toChatParams(params: InternalTabParams) = params.chatParams

    fun toFriendsParams(params: OpenPickerFriendRequestParams) = InternalFriendsParams(
        params.title, params.friendFilter, params.countryCodeFilters, params.minPickableCount, params.maxPickableCount
    )
}
