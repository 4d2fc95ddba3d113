// Stand-in for the Kakao SDK's AuthApiClient: Kakao's token server is not rebuilt; refreshing keeps
// the stand-in account's stored token, and fails with TokenNotFound when no one is logged in.
package com.kakao.sdk.auth

import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause

class AuthApiClient {

    fun refreshToken(
        token: OAuthToken? = TokenManagerProvider.instance.manager.token,
        callback: (token: OAuthToken?, error: Throwable?) -> Unit
    ) {
        if (token == null) {
            callback(null, ClientError(ClientErrorCause.TokenNotFound, "Refresh token not found. You must login first."))
            return
        }
        TokenManagerProvider.instance.manager.token = token
        callback(token, null)
    }

    companion object {
        @JvmStatic
        val instance: AuthApiClient by lazy { AuthApiClient() }
    }
}
