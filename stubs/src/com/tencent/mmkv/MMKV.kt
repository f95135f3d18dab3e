// Stand-in for MMKV (its served build is native only): the calls the app makes, kept in
// SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val preferences: SharedPreferences) {

    fun encode(key: String, value: Boolean): Boolean = preferences.edit().putBoolean(key, value).commit()

    fun encode(key: String, value: String?): Boolean = preferences.edit().putString(key, value).commit()

    fun decodeBool(key: String): Boolean = preferences.getBoolean(key, false)

    fun decodeString(key: String): String? = preferences.getString(key, null)

    companion object {
        private lateinit var context: Context

        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }

        // Values go to the SharedPreferences file mmkv.default, not to MMKV's memory-mapped files
        // under the returned directory.
        fun defaultMMKV() = MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
    }
}
