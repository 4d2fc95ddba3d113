// Stand-in for the Kakao SDK friend picker's ViewSettingParams: how the picker screen looks and
// how many entries it lets the user pick, parcelled with the picker request.
package com.kakao.sdk.friend.core.i

import android.os.Parcel
import android.os.Parcelable

data class ViewSettingParams(val title: String, val minPickableCount: Int, val maxPickableCount: Int) : Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeInt(minPickableCount)
        out.writeInt(maxPickableCount)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ViewSettingParams> {
            override fun createFromParcel(p: Parcel) = ViewSettingParams(p.readString()!!, p.readInt(), p.readInt())
            override fun newArray(size: Int) = arrayOfNulls<ViewSettingParams>(size)
        }
    }
}
