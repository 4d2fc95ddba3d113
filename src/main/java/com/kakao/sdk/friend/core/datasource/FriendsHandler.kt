/*
 * Handles a friends result by storing its member names, friend list and total count in the
 * repository under the transaction id, then reports success; an error is passed on unstored.
 */
package com.kakao.sdk.friend.core.datasource

import com.kakao.sdk.friend.core.network.model.PickerUsers

internal class FriendsHandler(
    private val callback: (Throwable?) -> Unit,
    private val dataSource: PickerRepository,
    private val transactionId: String
) : (PickerUsers?, Throwable?) -> Unit {
    override fun invoke(users: PickerUsers?, exception: Throwable?) {
        if (exception != null) {
            callback(exception)
            return
        }
        users ?: return

        dataSource.memberNames[transactionId] = users.memberNames
        // The friend list and its count are stored together, and only when the list is present.
        users.friends.elements?.let {
            dataSource.friends[transactionId] = it
            dataSource.friendsPaging[transactionId] = users.totalCount
        }
        callback(null)
    }
}
