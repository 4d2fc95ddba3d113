/*
 * Builds the Retrofit for the API host configured in KakaoSdk, decoding JSON with the SDK's shared
 * kotlinx serializer and sending through the given OkHttpClient; the repository calls it once
 * through a lazy.
 */
package com.kakao.sdk.friend.core.datasource

import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.util.KakaoJson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

internal class RetrofitProvider(
    private val client: OkHttpClient
) : () -> Retrofit {
    override fun invoke(): Retrofit {
        return Retrofit.Builder()
            .baseUrl("https://${KakaoSdk.hosts.kapi}")
            .addConverterFactory(
                KakaoJson.json.asConverterFactory(
                    "application/json; charset=UTF8".toMediaType()
                )
            )
            .client(client)
            .build()
    }
}
