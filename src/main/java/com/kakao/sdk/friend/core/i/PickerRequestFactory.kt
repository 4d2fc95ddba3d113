/*
 * Builds PickerRequest objects for the friend picker from InternalFriendsParams, deriving
 * viewSettings through ParameterConverter and fixing the other fields per entry point. The two
 * builders differ. One hides hidden friends, takes a ResultReceiver and accepts a caller-supplied
 * transaction id. The other keeps hidden friends, passes a ResultCallback as the receiver, and
 * adds a custom section and excluded ids. generateTransactionId also supplies PickerRequest's
 * default transaction id.
 */
package com.kakao.sdk.friend.core.i

import android.os.ResultReceiver
import com.kakao.sdk.friend.core.internal.InternalFriendsParams
import com.kakao.sdk.friend.core.internal.PickerViewType
import com.kakao.sdk.friend.core.k.ResultCallback
import com.kakao.sdk.friend.core.model.CustomSection
import com.kakao.sdk.friend.core.util.ParameterConverter

internal object PickerRequestFactory {

    fun createPickerRequest(
        appKey: String,
        accessToken: String,
        kaHeader: String,
        viewType: PickerViewType,
        params: InternalFriendsParams,
        transactionId: String = generateTransactionId(),
        multiSelectable: Boolean,
        receiver: ResultReceiver? = null,
        preselectedIds: List<String>? = null,
    ): PickerRequest {

        val viewSettingParams: ViewSettingParams = ParameterConverter.toViewSettingParams(params)
        // skipHiddenFriends is fixed to true here, and chat, tab, section and excluded ids keep
        // their null defaults.
        return PickerRequest(
            accessToken = accessToken,
            appKey = appKey,
            kaHeader = kaHeader,
            transactionId = transactionId,
            multiSelectable = multiSelectable,
            skipHiddenFriends = true,
            viewType = viewType,
            viewSettings = viewSettingParams,
            friendsParams = params,
            receiver = receiver,
            preselectedIds = preselectedIds,
        )
    }

    fun createPickerRequestWithSection(
        appKey: String,
        accessToken: String,
        kaHeader: String,
        viewType: PickerViewType,
        params: InternalFriendsParams,
        multiSelectable: Boolean,
        callback: ResultCallback? = null,
        section: CustomSection?,
        preselectedIds: List<String>?,
        excludedIds: List<String>? = null,
    ): PickerRequest {

        // A fresh id is made on every call, because this builder, unlike createPickerRequest,
        // takes no transactionId argument.
        val transactionId = generateTransactionId()
        val viewSettingParams: ViewSettingParams = ParameterConverter.toViewSettingParams(params)

        // skipHiddenFriends is fixed to false, the opposite of createPickerRequest.
        return PickerRequest(
            accessToken = accessToken,
            appKey = appKey,
            kaHeader = kaHeader,
            transactionId = transactionId,
            multiSelectable = multiSelectable,
            viewType = viewType,
            skipHiddenFriends = false,
            viewSettings = viewSettingParams,
            friendsParams = params,
            tabParams = null,
            chatParams = null,
            receiver = callback,
            customSection = section,
            preselectedIds = preselectedIds,
            excludedIds = excludedIds,
        )
    }

    internal fun generateTransactionId(): String {
        // The pool holds 62 characters: 10 digits plus 26 lowercase and 26 uppercase letters.
        val charPool: List<Char> = ('0'..'9') + ('a'..'z') + ('A'..'Z')

        // Sixteen independent picks from 62 characters give 62^16 possible ids, and no uniqueness
        // check is made.
        return List(16) {
            charPool.random()
        }.joinToString("")
    }
}
