// Stand-in for the Kakao SDK's TokenManagerProvider and TokenManager: the logged-in token, kept in memory.
package com.kakao.sdk.auth

import com.kakao.sdk.auth.model.OAuthToken

class TokenManager {
    var token: OAuthToken? = null
}

class TokenManagerProvider {
    val manager = TokenManager()

    companion object {
        @JvmStatic
        val instance: TokenManagerProvider by lazy { TokenManagerProvider() }
    }
}
