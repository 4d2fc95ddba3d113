// Stand-in for com.jakewharton's KotlinSerializationConverterFactory (whose jar Kotlin cannot name):
// hands on to Square's converter-kotlinx-serialization.
package com.jakewharton.retrofit2.converter.kotlinx.serialization

import kotlinx.serialization.StringFormat
import okhttp3.MediaType
import retrofit2.Converter
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object KotlinSerializationConverterFactory {
    fun create(format: StringFormat, contentType: MediaType): Converter.Factory = format.asConverterFactory(contentType)
}
