/*
 * Stores and reads strings in one private preferences file named by the caller.
 */
package com.ty.qingsong.third.umeng

import android.content.Context

/** A named SharedPreferences file of strings. */
class SharedPreferencesHelper(context: Context, name: String) {
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * apply updates memory at once and writes to disk in the background.
     */
    fun put(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun getSharedPreference(key: String, defaultValue: String): String =
        preferences.getString(key, defaultValue) ?: defaultValue
}
