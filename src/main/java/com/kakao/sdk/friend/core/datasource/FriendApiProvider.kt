/*
 * Builds the FriendApi from the repository's shared Retrofit, used as a lazy initializer.
 */
package com.kakao.sdk.friend.core.datasource

import com.kakao.sdk.friend.core.network.FriendApi

internal class FriendApiProvider(
    private val dataSource: PickerRepository
) : () -> FriendApi {
    override fun invoke(): FriendApi {
        return dataSource.retrofitLazy.value.create(FriendApi::class.java)
    }
}
