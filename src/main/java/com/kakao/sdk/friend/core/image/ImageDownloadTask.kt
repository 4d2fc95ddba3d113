package com.kakao.sdk.friend.core.image

import android.graphics.BitmapFactory
import android.widget.ImageView
import com.kakao.sdk.friend.core.view.SquircleImageView
import java.io.IOException

/**
 * Runnable task that downloads an image from the given URL.
 *
 * On a successful download, an [ImageLoadResult] is sent through
 * [ImageDownloader.handler] with message code 1. On failure, the result is
 * sent with message code 2.
 */
class ImageDownloadTask(target: SquircleImageView, val imageUrl: String, val downloader: ImageDownloader) : Runnable {
    val target: ImageView = target

    override fun run() {
        val call = downloader.api.fetch(imageUrl)
        // The call is registered under imageUrl only while execute() runs. putIfAbsent keeps any
        // existing entry for the same URL, and the remove below drops only this task's own entry.
        ImageDownloader.calls.putIfAbsent(imageUrl, call)

        val retrofitResponse = try {
            call.execute()
        } catch (e: IOException) {
            // A network failure is a failed download too
            ImageDownloader.calls.remove(imageUrl, call)
            downloader.handler.sendMessage(downloader.handler.obtainMessage(2, ImageLoadResult(null, e.toString(), target)))
            return
        }
        ImageDownloader.calls.remove(imageUrl, call)

        if (retrofitResponse.isSuccessful) {
            val responseBody = retrofitResponse.body()
            // A successful response without a body returns with no message, so the handler gets
            // neither code 1 nor code 2 for this URL.
            if (responseBody == null) {
                return 
            }
            val bitmap = responseBody.use { BitmapFactory.decodeStream(it.byteStream()) }
            if (bitmap == null) {
                // A body that is not an image fails like an HTTP error
                downloader.handler.sendMessage(downloader.handler.obtainMessage(2, ImageLoadResult(null, "image decode failed", target)))
                return
            }
            val loadResult = ImageLoadResult(bitmap, null, target)
            val cacheDir = ImageCache.cacheDir
            val memoryCached = ImageLoader.getCachedBitmap(imageUrl) == bitmap

            // Store the bitmap unless the cache already holds the same one
            if (!memoryCached) {
                ImageLoader.cacheBitmap(imageUrl, bitmap)
            }

            val loadSuccessMsg = downloader.handler.obtainMessage(1, loadResult)
            downloader.handler.sendMessage(loadSuccessMsg)
        } else {
            // The HTTP status message becomes the error text, and the bitmap stays null.
            val loadResult = ImageLoadResult(null, retrofitResponse.message(), target)
            //  Download failed
            val loadErrorMsg = downloader.handler.obtainMessage(2, loadResult)
            downloader.handler.sendMessage(loadErrorMsg)
        }
    }
}
