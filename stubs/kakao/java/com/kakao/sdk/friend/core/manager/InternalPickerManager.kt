// Stand-in for the Kakao SDK friend picker's InternalPickerManager and the callbacks that follow a
// fetch. Kakao's picker screens are not rebuilt: the embedded pickers hand back a PickerFragment
// holding the request, and the full-screen pickers answer NotSupported once their data is fetched.
package com.kakao.sdk.friend.core.manager

import android.content.Context
import android.os.ResultReceiver
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.friend.core.datasource.DataSource
import com.kakao.sdk.friend.core.datasource.PickerRepository
import com.kakao.sdk.friend.core.i.PickerRequest
import com.kakao.sdk.friend.core.internal.InternalChatParams
import com.kakao.sdk.friend.core.internal.InternalFriendsParams
import com.kakao.sdk.friend.core.internal.InternalTabParams
import com.kakao.sdk.friend.core.internal.PickerViewType
import com.kakao.sdk.friend.core.k.ResultCallback
import com.kakao.sdk.friend.core.model.CustomSection
import com.kakao.sdk.friend.core.model.SelectedChat
import com.kakao.sdk.friend.core.model.SelectedUsers
import com.kakao.sdk.friend.core.view.PickerFragment

private fun noScreen() = ClientError(ClientErrorCause.NotSupported, "The picker screen is not part of the stand-in SDK.")

internal class InternalPickerManager(val appKey: String, val accessToken: String, val kaHeader: String) {
    /** One store for the process: the picker screens read fetched results by transaction id. */
    val repository: DataSource get() = sharedRepository

    // viewType, selectedUuids and customSection are never read in this stub. Once checkParams
    // passes, the callback always gets NotSupported and no selected users. The Kakao SDK instead
    // opens its friend picker as a full-screen or popup view, according to viewType, and returns
    // the users that were picked.
    fun startFriendPicker(
        context: Context, isSingle: Boolean, viewType: PickerViewType, param: InternalFriendsParams,
        selectedUuids: List<String>?, customSection: CustomSection?, callback: (SelectedUsers?, Throwable?) -> Unit
    ) {
        try {
            checkParams(param, isSingle)
        } catch (e: ClientError) {
            return callback(null, e)
        }
        callback(null, noScreen())
    }

    companion object {
        val sharedRepository by lazy { PickerRepository() }

        /** Multi-select pickers need 1 <= minPickableCount <= maxPickableCount <= 100. */
        fun checkParams(params: Any, isSingle: Boolean) {
            if (isSingle) return
            val (min, max) = when (params) {
                is InternalFriendsParams -> params.minPickableCount to params.maxPickableCount
                is InternalChatParams -> params.minPickableCount to params.maxPickableCount
                is InternalTabParams -> {
                    checkParams(params.friendsParams, false)
                    return checkParams(params.chatParams, false)
                }
                else -> throw ClientError(ClientErrorCause.IllegalArgument, "unknown params")
            }
            if (min != null && min !in 1..100) throw ClientError(ClientErrorCause.IllegalArgument, "minPickableCount must be 1 to 100.")
            if (max != null && max !in 1..100) throw ClientError(ClientErrorCause.IllegalArgument, "maxPickableCount must be 1 to 100.")
            if ((min ?: 1) > (max ?: 30)) throw ClientError(ClientErrorCause.IllegalArgument, "minPickableCount must not exceed maxPickableCount.")
        }

        fun createEventTracker(name: String, callback: (SelectedUsers?, SelectedChat?, Throwable?) -> Unit): ResultReceiver =
            ResultCallback(name, callback)
    }
}

internal class ChatMemberPickerCallback(
    private val callback: (PickerFragment?, Throwable?) -> Unit,
    private val request: PickerRequest
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) = if (error != null) callback(null, error) else callback(PickerFragment(request), null)
}

internal class FriendPickerCallback(
    private val callback: (PickerFragment?, Throwable?) -> Unit,
    private val request: PickerRequest
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) = if (error != null) callback(null, error) else callback(PickerFragment(request), null)
}

internal class ChatPickerCallback(
    private val callback: (SelectedUsers?, SelectedChat?, Throwable?) -> Unit,
    private val context: Context,
    private val request: PickerRequest
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) = callback(null, null, error ?: noScreen())
}

internal class TabPickerCallback(
    private val callback: (SelectedUsers?, SelectedChat?, Throwable?) -> Unit,
    private val manager: InternalPickerManager,
    private val params: InternalTabParams,
    private val request: PickerRequest,
    private val context: Context
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) = callback(null, null, error ?: noScreen())
}
