// Stand-in for the Kakao SDK's KakaoJson: the JSON format of its API models.
package com.kakao.sdk.common.util

import kotlinx.serialization.json.Json

object KakaoJson {
    val json = Json { ignoreUnknownKeys = true }
}
