// Stand-ins for the Kakao SDK friend picker's public models: view types, filters, the custom
// section, the request params and the selection results.
package com.kakao.sdk.friend.core.model

import android.os.Parcel
import android.os.Parcelable

enum class ViewType { FULL, POPUP }

enum class PickerFriendFilter { NONE, INVITABLE, REGISTERED }

enum class PickerChatFilter(val value: Int) { REGULAR(1), OPEN(2), DIRECT(4), MULTI(8) }

class OpenPickerFriendRequestParams(
    val title: String? = null,
    val friendFilter: PickerFriendFilter = PickerFriendFilter.NONE,
    val countryCodeFilters: List<Int>? = null,
    val minPickableCount: Int? = null,
    val maxPickableCount: Int? = null
)

class SelectedUsers(val totalCount: Int, val users: List<String>)

class SelectedChat(val id: Long, val title: String?)

/** A section of chosen friends shown above the list. */
data class CustomSection(val title: String, val uuids: List<String>) : Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeStringList(uuids)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CustomSection> {
            override fun createFromParcel(p: Parcel) = CustomSection(p.readString()!!, p.createStringArrayList()!!)
            override fun newArray(size: Int) = arrayOfNulls<CustomSection>(size)
        }
    }
}
