// Stand-in for the Kakao SDK friend picker's ImageLoadResult: a downloaded bitmap, or the error
// text, for a target view.
package com.kakao.sdk.friend.core.image

import android.graphics.Bitmap
import android.widget.ImageView

class ImageLoadResult(val bitmap: Bitmap?, val error: String?, val target: ImageView)
