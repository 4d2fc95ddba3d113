// Stand-in for the Kakao SDK's UserApiClient (the Kakao SDK is not served): KakaoTalk is not
// installed here, and account log-in gives a token for the stand-in account (standin.StandInAccount),
// kept by TokenManagerProvider. Kakao's servers are not rebuilt: the scopes the stand-in account has
// agreed to are kept in memory; logging in with new scopes agrees to them.
package com.kakao.sdk.user

import android.content.Context
import com.kakao.sdk.auth.TokenManagerProvider
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.user.model.Scope
import com.kakao.sdk.user.model.ScopeInfo
import standin.StandInAccount

class UserApiClient {
    private val agreedScopes = mutableSetOf("profile_nickname", "account_email")

    fun isKakaoTalkLoginAvailable(context: Context): Boolean = false

    fun loginWithKakaoTalk(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) {
        callback(null, ClientError(ClientErrorCause.NotSupported, "KakaoTalk is not installed."))
    }

    fun loginWithKakaoAccount(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) {
        val token = OAuthToken(StandInAccount.token("kakao"))
        TokenManagerProvider.instance.manager.token = token
        callback(token, null)
    }

    fun loginWithNewScopes(context: Context, scopes: List<String>, callback: (token: OAuthToken?, error: Throwable?) -> Unit) {
        if (TokenManagerProvider.instance.manager.token == null) {
            callback(null, ClientError(ClientErrorCause.TokenNotFound, "You must login first."))
            return
        }
        agreedScopes += scopes
        loginWithKakaoAccount(context, callback)
    }

    /** The given scopes with whether the logged-in account has agreed to each. */
    fun scopes(scopes: List<String>, callback: (scopeInfo: ScopeInfo?, error: Throwable?) -> Unit) {
        if (TokenManagerProvider.instance.manager.token == null) {
            callback(null, ClientError(ClientErrorCause.TokenNotFound, "You must login first."))
            return
        }
        callback(ScopeInfo(scopes.map { Scope(it, it in agreedScopes) }), null)
    }

    companion object {
        @JvmStatic
        val instance: UserApiClient by lazy { UserApiClient() }
    }
}
