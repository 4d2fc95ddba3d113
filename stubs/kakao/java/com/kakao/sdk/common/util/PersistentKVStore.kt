// Stand-in for the Kakao SDK's PersistentKVStore and its SharedPreferences wrapper: a key-value
// store whose writes are staged until commit().
package com.kakao.sdk.common.util

import android.content.SharedPreferences

interface PersistentKVStore {
    fun putString(key: String, value: String): PersistentKVStore
    fun commit()
}

class SharedPrefsWrapper(private val prefs: SharedPreferences) : PersistentKVStore {
    private val editor = prefs.edit()
    override fun putString(key: String, value: String): PersistentKVStore = apply { editor.putString(key, value) }
    override fun commit() { editor.commit() }
}
