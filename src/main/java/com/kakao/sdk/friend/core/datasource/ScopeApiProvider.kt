/*
 * Creates the UserScopeApi from the repository's shared Retrofit, reading it lazily on first use.
 */
package com.kakao.sdk.friend.core.datasource

import com.kakao.sdk.friend.core.network.UserScopeApi

internal class ScopeApiProvider(
    private val dataSource: PickerRepository
) : () -> UserScopeApi {
    override fun invoke(): UserScopeApi {
        return dataSource.retrofitLazy.value.create(UserScopeApi::class.java)
    }
}
