// Stand-ins for the Kakao SDK friend picker's internal params: what a picker shows and fetches
// (friends, chats, or both as tabs), parcelled with the picker request; and the picker view types.
package com.kakao.sdk.friend.core.internal

import android.os.Parcel
import android.os.Parcelable
import com.kakao.sdk.friend.core.model.PickerChatFilter
import com.kakao.sdk.friend.core.model.PickerFriendFilter

enum class PickerViewType { FULL, POPUP, EMBED }

private fun Parcel.writeIntOrNull(v: Int?) = writeInt(v ?: -1)
private fun Parcel.readIntOrNull(): Int? = readInt().takeIf { it >= 0 }

data class InternalFriendsParams(
    val title: String? = null,
    val friendFilter: PickerFriendFilter = PickerFriendFilter.NONE,
    val countryCodeFilters: List<Int>? = null,
    val minPickableCount: Int? = null,
    val maxPickableCount: Int? = null
) : Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeString(friendFilter.name)
        out.writeIntOrNull(countryCodeFilters?.size)
        countryCodeFilters?.forEach { out.writeInt(it) }
        out.writeIntOrNull(minPickableCount)
        out.writeIntOrNull(maxPickableCount)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InternalFriendsParams> {
            override fun createFromParcel(p: Parcel) = InternalFriendsParams(
                p.readString(), PickerFriendFilter.valueOf(p.readString()!!),
                p.readIntOrNull()?.let { n -> List(n) { p.readInt() } }, p.readIntOrNull(), p.readIntOrNull()
            )
            override fun newArray(size: Int) = arrayOfNulls<InternalFriendsParams>(size)
        }
    }
}

data class InternalChatParams(
    val title: String? = null,
    val chatFilters: List<PickerChatFilter>? = null,
    val minPickableCount: Int? = null,
    val maxPickableCount: Int? = null
) : Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeStringList(chatFilters?.map { it.name })
        out.writeIntOrNull(minPickableCount)
        out.writeIntOrNull(maxPickableCount)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InternalChatParams> {
            override fun createFromParcel(p: Parcel) = InternalChatParams(
                p.readString(), p.createStringArrayList()?.map { PickerChatFilter.valueOf(it) },
                p.readIntOrNull(), p.readIntOrNull()
            )
            override fun newArray(size: Int) = arrayOfNulls<InternalChatParams>(size)
        }
    }
}

data class InternalTabParams(
    val title: String? = null,
    val friendsParams: InternalFriendsParams,
    val chatParams: InternalChatParams
) : Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        friendsParams.writeToParcel(out, flags)
        chatParams.writeToParcel(out, flags)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InternalTabParams> {
            override fun createFromParcel(p: Parcel) = InternalTabParams(
                p.readString(), InternalFriendsParams.CREATOR.createFromParcel(p), InternalChatParams.CREATOR.createFromParcel(p)
            )
            override fun newArray(size: Int) = arrayOfNulls<InternalTabParams>(size)
        }
    }
}
