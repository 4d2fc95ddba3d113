// Stand-in for the Kakao SDK's PickerClient: the receiver of the friend picker calls.
package com.kakao.sdk.friend.core

class PickerClient {
    companion object {
        @JvmStatic
        val instance: PickerClient by lazy { PickerClient() }
    }
}
