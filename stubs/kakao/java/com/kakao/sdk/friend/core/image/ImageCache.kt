// Stand-in for the Kakao SDK friend picker's ImageCache: the memory LRU of profile images and the
// disk cache directory, both set up by ImageLoader.getImageCache.
package com.kakao.sdk.friend.core.image

import android.graphics.Bitmap
import android.util.LruCache
import java.io.File

internal object ImageCache {
    var memoryCache: LruCache<String, Bitmap>? = null
    var diskCache: File? = null
    val cacheDir: File? get() = diskCache

    fun getInstance(): ImageCache = this
}
