/*
 * Stand-in for the MMKV key-value store (its library ships only Android native code and cannot
 * load on a desktop JVM). Each store is kept in the platform's SharedPreferences under the store's
 * id, so values persist across restarts like MMKV's. Only the members the app calls are here.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val id: String) {

    /** Looked up on every call, so a store always belongs to the application that is running now. */
    private val prefs: SharedPreferences
        get() = checkNotNull(appContext) { "MMKV.initialize was not called" }
            .getSharedPreferences("mmkv_$id", Context.MODE_PRIVATE)

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()
    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()
    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()
    fun encode(key: String, value: Set<String>?): Boolean = prefs.edit().putStringSet(key, value?.toSet()).commit()

    fun decodeBool(key: String, defaultValue: Boolean = false): Boolean = prefs.getBoolean(key, defaultValue)
    fun decodeInt(key: String, defaultValue: Int = 0): Int = prefs.getInt(key, defaultValue)
    fun decodeString(key: String, defaultValue: String? = null): String? = prefs.getString(key, defaultValue)
    fun decodeStringSet(key: String, defaultValue: Set<String>? = null): Set<String>? =
        prefs.getStringSet(key, defaultValue)?.toSet()

    fun containsKey(key: String): Boolean = prefs.contains(key)
    fun remove(key: String) {
        prefs.edit().remove(key).commit()
    }

    companion object {
        const val MULTI_PROCESS_MODE = 2

        @Volatile
        private var appContext: Context? = null

        fun initialize(context: Context) {
            appContext = context.applicationContext
        }

        fun mmkvWithID(mmapID: String): MMKV = MMKV(mmapID)

        @Suppress("UNUSED_PARAMETER")
        fun mmkvWithID(mmapID: String, mode: Int): MMKV = MMKV(mmapID)
    }
}
