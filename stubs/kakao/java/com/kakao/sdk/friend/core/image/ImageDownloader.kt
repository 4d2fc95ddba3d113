// Stand-in for the Kakao SDK friend picker's ImageDownloader: fetches images by absolute URL and
// posts the results to its handler; calls in flight are tracked by URL.
package com.kakao.sdk.friend.core.image

import android.os.Handler
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url
import java.util.concurrent.ConcurrentHashMap

interface ImageApi {
    @GET
    fun fetch(@Url url: String): Call<ResponseBody>
}

class ImageDownloader(val handler: Handler) {
    // Every fetch is by absolute URL, so the base URL is never used
    val api: ImageApi by lazy {
        Retrofit.Builder().baseUrl("https://localhost/").build().create(ImageApi::class.java)
    }

    companion object {
        @JvmField
        val calls = ConcurrentHashMap<String, Call<ResponseBody>>()
    }
}
