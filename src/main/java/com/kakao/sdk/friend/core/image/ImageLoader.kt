/*
 * Keeps bitmaps in a process-wide in-memory LRU cache and sets up a disk cache folder, both held
 * on ImageCache. getImageCache must run first, since getCachedBitmap and cacheBitmap assume the
 * memory cache exists and throw otherwise.
 */
package com.kakao.sdk.friend.core.image

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.util.LruCache
import android.widget.ImageView
import androidx.core.content.ContextCompat
import java.io.File

internal object ImageLoader {

    fun getCachedBitmap(url: String): Bitmap? {
        return ImageCache.memoryCache!!.get(url)
    }

    fun deliverBitmap(bitmap: Bitmap?, action: (Bitmap?) -> Unit) {
        action(bitmap)
    }

    fun cacheBitmap(url: String, bitmap: Bitmap) {
        ImageCache.memoryCache!!.put(url, bitmap)
    }

    /**
     * A null view throws, while a null bitmap leaves the view's current image in place.
     */
    fun showBitmap(view: ImageView?, bitmap: Bitmap?) {
        if (view != null) {
            if (bitmap != null) {
                view.setImageBitmap(bitmap)
            }
        } else {
            throw NullPointerException("target view is null")
        }
    }

    fun deliverList(list: List<Any>?, action: (List<Any>?) -> Unit) {
        action(list)
    }

    fun getImageCache(context: Context): ImageCache {
        // Budget is one seventh of the heap class in bytes, e.g. 256 MB gives 268435456 / 7 =
        // 38347922 bytes; the large class applies only when the manifest enables a large heap.
        fun lruCachingSize(context: Context): Int {
            val activityManager = ContextCompat.getSystemService(context, ActivityManager::class.java)!!
            val isEnabledLargeHeap = (context.applicationInfo.flags and ApplicationInfo.FLAG_LARGE_HEAP) != 0
            val memorySize = if (isEnabledLargeHeap) activityManager.largeMemoryClass else activityManager.memoryClass
            return (1048576L * memorySize / 7).toInt()
        }
        // Created once per process; later calls with another context keep the first size.
        if (ImageCache.memoryCache == null) {
            ImageCache.memoryCache = object : LruCache<String, Bitmap>(lruCachingSize(context)) {
                // The limit is in bytes, so each bitmap counts its size
                override fun sizeOf(key: String, value: Bitmap) = value.byteCount
            }
        }
        if (ImageCache.diskCache == null) {
            // Lives under the app cache directory, which the system may purge when storage runs
            // low.
            val directory = File(context.applicationContext.cacheDir, "image-loader-cache")
            ImageCache.diskCache = directory
            if (!directory.exists()) {
                directory.mkdirs()
            }

        }
        return ImageCache.getInstance()
    }
}
