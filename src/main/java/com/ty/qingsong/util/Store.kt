package com.ty.qingsong.util

import com.blankj.utilcode.util.SPStaticUtils
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.tencent.mmkv.MMKV
import com.ty.qingsong.entity.HypnosisAudioBean
import java.io.File

/** The app's key-value store. */
val mmkv: MMKV
    get() = MMKV.defaultMMKV()

/** HeaderInterceptor reads the token under this key. */
private const val SP_KEY_USER_TOKEN = "sp_key_user_token"

fun getIsFirstToWelCome(key: String): Boolean = SPStaticUtils.getBoolean(key, true)

fun setIsFirstToWelCome(key: String, isFirst: Boolean) = SPStaticUtils.put(key, isFirst)

fun getLoginToken(): String = SPStaticUtils.getString(SP_KEY_USER_TOKEN, "")

fun setLoginToken(token: String) = SPStaticUtils.put(SP_KEY_USER_TOKEN, token)

// A File is kept as its path.
private val mp4Gson = GsonBuilder().registerTypeHierarchyAdapter(File::class.java, object : TypeAdapter<File>() {
    override fun write(out: JsonWriter, value: File?) {
        out.value(value?.path)
    }

    override fun read(reader: JsonReader): File = File(reader.nextString())
}).create()

/** The downloaded videos kept under [key], each with its local file. */
fun getMp4List(key: String): MutableList<HypnosisAudioBean.Data> {
    val json = mmkv.decodeString(key) ?: return mutableListOf()
    return mp4Gson.fromJson(json, object : TypeToken<MutableList<HypnosisAudioBean.Data>>() {}.type)
}

fun setMp4List(key: String, list: List<HypnosisAudioBean.Data>) {
    mmkv.encode(key, mp4Gson.toJson(list))
}
