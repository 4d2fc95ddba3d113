// Stand-ins for the Kakao SDK friend module's callback steps of PickerClient: the token refresh, the
// scope request (asking the user to agree to scopes not yet agreed), and the friend picker step.
package com.kakao.sdk.friend.callback

import android.content.Context
import com.kakao.sdk.auth.TokenManagerProvider
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.friend.client.updateScopes
import com.kakao.sdk.friend.core.PickerManager
import com.kakao.sdk.friend.core.internal.PickerViewType
import com.kakao.sdk.friend.core.model.OpenPickerFriendRequestParams
import com.kakao.sdk.friend.core.model.SelectedUsers
import com.kakao.sdk.friend.core.model.ViewType
import com.kakao.sdk.friend.core.util.ParameterConverter
import com.kakao.sdk.user.UserApiClient
import com.kakao.sdk.user.model.ScopeInfo

internal class TokenRefreshCallback(
    private val onError: (Throwable) -> Unit,
    private val onSuccess: () -> Unit
) : (OAuthToken?, Throwable?) -> Unit {
    override fun invoke(token: OAuthToken?, error: Throwable?) {
        if (error != null) onError(error) else onSuccess()
    }
}

internal class TokenScopesCallback(
    private val context: Context,
    private val scopes: List<String>,
    private val onFailure: (Throwable) -> Unit,
    private val onSuccess: () -> Unit
) : () -> Unit {
    override fun invoke() = updateScopes(context, scopes, onFailure, onSuccess)
}

internal class ScopesUpdateCallback(
    private val onFailure: (Throwable) -> Unit,
    private val onSuccess: () -> Unit,
    private val context: Context
) : (ScopeInfo?, Throwable?) -> Unit {
    override fun invoke(scopeInfo: ScopeInfo?, error: Throwable?) {
        if (error != null) return onFailure(error)
        val missing = scopeInfo?.scopes.orEmpty().filter { !it.agreed }.map { it.id }
        if (missing.isEmpty()) return onSuccess()
        UserApiClient.instance.loginWithNewScopes(context, missing) { _, loginError ->
            if (loginError != null) onFailure(loginError) else onSuccess()
        }
    }
}

internal class SelectFailureAdapter(
    private val callback: (SelectedUsers?, Throwable?) -> Unit
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = callback(null, error)
}

internal class SelectFriendAction(
    private val context: Context,
    private val enableMulti: Boolean,
    private val viewType: ViewType,
    private val params: OpenPickerFriendRequestParams,
    private val callback: (SelectedUsers?, Throwable?) -> Unit
) : () -> Unit {
    override fun invoke() {
        val token = TokenManagerProvider.instance.manager.token!!.accessToken
        PickerManager(KakaoSdk.appKey, token, KakaoSdk.kaHeader).startActivityForFriend(
            context, !enableMulti, PickerViewType.valueOf(viewType.name),
            ParameterConverter.toFriendsParams(params), callback = callback
        )
    }
}
