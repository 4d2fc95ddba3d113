/*
 * Opens the friend picker only after the stored token has been refreshed and the needed scopes
 * granted. selectFriend asks for the "friends" scope through updateTokenAndScopes. That method
 * refreshes the token first and hands a TokenScopesCallback, built from the scope list and
 * handlers, to run when the refresh succeeds. Any failure along the chain reaches one onFailure
 * handler, which selectFriend adapts to its two-argument callback.
 */
package com.kakao.sdk.friend.client

import android.content.Context
import com.kakao.sdk.auth.AuthApiClient
import com.kakao.sdk.auth.TokenManagerProvider
import com.kakao.sdk.friend.callback.ScopesUpdateCallback
import com.kakao.sdk.friend.callback.SelectFailureAdapter
import com.kakao.sdk.friend.callback.SelectFriendAction
import com.kakao.sdk.friend.callback.TokenRefreshCallback
import com.kakao.sdk.friend.callback.TokenScopesCallback
import com.kakao.sdk.friend.core.PickerClient
import com.kakao.sdk.friend.core.model.OpenPickerFriendRequestParams
import com.kakao.sdk.friend.core.model.SelectedUsers
import com.kakao.sdk.friend.core.model.ViewType
import com.kakao.sdk.user.UserApiClient

fun updateScopes(
    context: Context,
    scopes: List<String>,
    onFailure: (cause: Throwable) -> Unit,
    onSuccess: () -> Unit
) {
    // Requests the given scopes from UserApiClient, with the context and both handlers wrapped in
    // a ScopesUpdateCallback.
    UserApiClient.instance.scopes(
        scopes,
        ScopesUpdateCallback(onFailure, onSuccess, context)
    )
}

/**
 * Refreshes the stored token, keeping the existing token arguments at their defaults. A missing
 * token is reported through onError alone, and no refresh is requested.
 */
private fun updateToken(
    onError: (cause: Throwable) -> Unit,
    onSuccess: () -> Unit
) {
    if (TokenManagerProvider.instance.manager.token == null) {
        onError(IllegalStateException("AccessToken is not available. Please login first."))
        return
    }

    // 기존 토큰 인자는 기본값을 사용
    AuthApiClient.instance.refreshToken(
        callback = TokenRefreshCallback(onError, onSuccess)
    )
}

fun PickerClient.updateTokenAndScopes(
    context: Context,
    scopes: List<String>,
    onFailure: (Throwable) -> Unit,
    onSuccess: () -> Unit
) {
    // onFailure serves twice: once for a missing token or failed refresh, and again inside
    // TokenScopesCallback for the scope stage.
    updateToken(
        onFailure,
        TokenScopesCallback(context, scopes, onFailure, onSuccess)
    )
}

fun PickerClient.selectFriend(
    context: Context,
    params: OpenPickerFriendRequestParams,
    viewType: ViewType,
    enableMulti: Boolean = true,
    callback: (selectedUsers: SelectedUsers?, error: Throwable?) -> Unit
) {
    // The scope list is always just "friends". Failures go through SelectFailureAdapter and
    // success through SelectFriendAction, and both wrap the same callback.
    updateTokenAndScopes(
        context,
        listOf("friends"),
        SelectFailureAdapter(callback),
        SelectFriendAction(context, enableMulti, viewType, params, callback)
    )
}
