// Stand-in for the Kakao SDK friend picker's ChatListListener: receives the user scopes answer.
package com.kakao.sdk.friend.core.listener

import kotlinx.serialization.json.JsonObject

fun interface ChatListListener {
    fun onResult(result: JsonObject?, error: Throwable?)
}
