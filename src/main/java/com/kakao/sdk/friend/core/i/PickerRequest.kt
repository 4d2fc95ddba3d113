package com.kakao.sdk.friend.core.i

import android.os.Parcel
import android.os.Parcelable
import android.os.ResultReceiver
import com.kakao.sdk.friend.core.internal.InternalChatParams
import com.kakao.sdk.friend.core.internal.InternalFriendsParams
import com.kakao.sdk.friend.core.internal.InternalTabParams
import com.kakao.sdk.friend.core.internal.PickerViewType
import com.kakao.sdk.friend.core.model.CustomSection

/**
 * A request object that specifies the parameters for showing the Friend Picker.
 *
 * @property multiSelectable Whether multiple selection is allowed or not.
 * @property viewSettings Object specifying how the screen appears.
 * @property friendsParams Object specifying how the picker works or how it fetches the list of friends.
 * @property chatParams Object specifying how the picker works or how it fetches the list of chat rooms.
 * @property receiver Result receiver.
 */
internal data class PickerRequest(
    val accessToken: String,
    val appKey: String,
    val kaHeader: String,
    val transactionId: String = PickerRequestFactory.generateTransactionId(),
    val multiSelectable: Boolean,
    val skipHiddenFriends: Boolean = false,
    val viewType: PickerViewType,
    val viewSettings: ViewSettingParams?,
    val friendsParams: InternalFriendsParams? = null,
    val chatParams: InternalChatParams? = null,
    val tabParams: InternalTabParams? = null,
    val receiver: ResultReceiver?,
    val customSection: CustomSection? = null,
    val preselectedIds: List<String>? = null,
    val excludedIds: List<String>? = null,
) : Parcelable {

    /**
     * Flattens this object into a [Parcel].
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        // This write order is the wire format read by PickerRequestCreator.createFromParcel. Any
        // field that is added, removed or moved must change in both places.
        out.writeString(accessToken)
        out.writeString(appKey)
        out.writeString(kaHeader)
        out.writeString(transactionId)
        // Booleans are written as 1 or 0. The reader treats any nonzero value as true.
        out.writeInt(if (multiSelectable) 1 else 0)
        out.writeInt(if (skipHiddenFriends) 1 else 0)
        // The enum is stored by name. Renaming a PickerViewType constant makes valueOf throw
        // IllegalArgumentException for a parcel holding the old name.
        out.writeString(viewType.name)
        // Each nullable nested object is preceded by 1 when present or 0 when absent. The reader
        // checks that int before calling the nested CREATOR.
        if (viewSettings == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            viewSettings.writeToParcel(out, flags)
        }
        if (friendsParams == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            friendsParams.writeToParcel(out, flags)
        }
        if (chatParams == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            chatParams.writeToParcel(out, flags)
        }
        if (tabParams == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            tabParams.writeToParcel(out, flags)
        }
        // writeParcelable records null or the class name itself, so the receiver needs no presence
        // int of its own.
        out.writeParcelable(receiver, flags)
        if (customSection == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            customSection.writeToParcel(out, flags)
        }
        // writeStringList writes -1 for null, and createStringArrayList reads that back as null,
        // so null and empty lists stay distinct.
        out.writeStringList(preselectedIds)
        out.writeStringList(excludedIds)
    }

    /**
     * Describes the kinds of special objects contained in this Parcelable instance's marshaled representation.
     *
     * @return A bitmask indicating whether this piece of Parcel content contains the set of [Parcelable.CONTENTS_FILE_DESCRIPTOR].
     */
    override fun describeContents(): Int {
        // Nothing written here is a file descriptor, so no content flags are set.
        return  0
    }

    companion object {
        @JvmField
        @Suppress("ktlint:standard:property-naming")
        val CREATOR: Parcelable.Creator<PickerRequest> = PickerRequestCreator()
    }
}
