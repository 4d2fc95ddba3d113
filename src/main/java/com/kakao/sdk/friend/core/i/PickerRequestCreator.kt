/*
 * Rebuilds a PickerRequest from a Parcel by reading fields in exactly the order
 * PickerRequest.writeToParcel writes them. Each nullable nested object is preceded by an int flag,
 * where 0 means null and any other value means the object's data follows, so reading out of order
 * or skipping a flag misaligns every later field.
 */
package com.kakao.sdk.friend.core.i

import android.os.Parcel
import android.os.Parcelable
import com.kakao.sdk.friend.core.internal.InternalChatParams
import com.kakao.sdk.friend.core.internal.InternalFriendsParams
import com.kakao.sdk.friend.core.internal.InternalTabParams
import com.kakao.sdk.friend.core.internal.PickerViewType
import com.kakao.sdk.friend.core.model.CustomSection

/**
 * A creator implementation required by the [Parcelable] interface for the [PickerRequest] data class.
 */
internal class PickerRequestCreator : Parcelable.Creator<PickerRequest> {

    override fun createFromParcel(parcel: Parcel): PickerRequest {
        // Booleans come back true for any nonzero int. The non-null assertions throw if a required
        // string was written as null, and valueOf throws IllegalArgumentException if the stored
        // viewType name matches no PickerViewType constant.
        return PickerRequest(
            accessToken = parcel.readString()!!,
            appKey = parcel.readString()!!,
            kaHeader = parcel.readString()!!,
            transactionId = parcel.readString()!!,
            multiSelectable = parcel.readInt() != 0,
            skipHiddenFriends = parcel.readInt() != 0,
            viewType = PickerViewType.valueOf(parcel.readString()!!),
            viewSettings = if (parcel.readInt() == 0) null else ViewSettingParams.CREATOR.createFromParcel(parcel),
            friendsParams = if (parcel.readInt() == 0) null else InternalFriendsParams.CREATOR.createFromParcel(parcel),
            chatParams = if (parcel.readInt() == 0) null else InternalChatParams.CREATOR.createFromParcel(parcel),
            tabParams = if (parcel.readInt() == 0) null else InternalTabParams.CREATOR.createFromParcel(parcel),
            receiver = parcel.readParcelable(PickerRequest::class.java.classLoader),
            customSection = if (parcel.readInt() == 0) null else CustomSection.CREATOR.createFromParcel(parcel),
            preselectedIds = parcel.createStringArrayList(),
            excludedIds = parcel.createStringArrayList(),
        )
    }

    override fun newArray(size: Int): Array<PickerRequest?> {
        // Returns a null-filled array of the requested size, as Parcelable.Creator requires.
        return arrayOfNulls(size)
    }
}
