// Stand-ins for the Kakao SDK friend picker's views: the embedded picker (holding its request; the
// picker screen itself is not rebuilt) and the rounded profile image view.
package com.kakao.sdk.friend.core.view

import android.content.Context
import android.widget.ImageView
import com.kakao.sdk.friend.core.i.PickerRequest

internal class PickerFragment(val request: PickerRequest)

class SquircleImageView(context: Context) : ImageView(context)
