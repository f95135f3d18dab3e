package com.ty.qingsong.util

import com.blankj.utilcode.util.SPStaticUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import com.ty.qingsong.entity.HypnosisAudioBean

/** The app's key-value store. */
val mmkv: MMKV
    get() = MMKV.defaultMMKV()

/** HeaderInterceptor reads the token under this key. */
private const val SP_KEY_USER_TOKEN = "sp_key_user_token"

fun getIsFirstToWelCome(key: String): Boolean = SPStaticUtils.getBoolean(key, true)

fun setIsFirstToWelCome(key: String, isFirst: Boolean) = SPStaticUtils.put(key, isFirst)

fun getLoginToken(): String = SPStaticUtils.getString(SP_KEY_USER_TOKEN, "")

fun setLoginToken(token: String) = SPStaticUtils.put(SP_KEY_USER_TOKEN, token)

/** The downloaded videos kept under [key], each with its local file. */
fun getMp4List(key: String): MutableList<HypnosisAudioBean.Data> {
    val json = mmkv.decodeString(key) ?: return mutableListOf()
    return Gson().fromJson(json, object : TypeToken<MutableList<HypnosisAudioBean.Data>>() {}.type)
}

fun setMp4List(key: String, list: List<HypnosisAudioBean.Data>) {
    mmkv.encode(key, Gson().toJson(list))
}
