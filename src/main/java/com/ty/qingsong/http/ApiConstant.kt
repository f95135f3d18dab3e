/*
 * Helpers for building and signing request parameters: httpBodyMap seeds each body with a fresh
 * UUID, OS type, a timestamp in seconds and a random nonce, and sign hashes the sorted parameters
 * together with key.
 */
package com.ty.qingsong.http

import android.util.Log
import com.ty.qingsong.util.encrypt.md5
import java.util.Locale
import java.util.UUID

const val key = "YOUR_SIGN_KEY"

fun uuid() : String =UUID.randomUUID().toString().also {
    Log.d("UUID", "UUID :$it")
}

fun httpBodyMap() : MutableMap<String,Any> = mutableMapOf<String, Any>().apply {
    put("uuid", uuid())
    put("os_type", 1)
    put("timestamp", System.currentTimeMillis() / 1000)
    put("nonce", random())
}.also { Log.d("httpBodyMap", "httpBodyMap: $it") }


/**
 * Yields ten digits: the post-increment compares i values 0 through 9 before stopping at 10, and
 * leading zeros are kept.
 */
fun random(): Any {
    var str = ""
    var i = 0
    while (i++ <= 9) {
        str += (0..9).random()
    }
    return str
}

//签名：参数摘要拼接key后md5并转大写
fun sign(map: Map<String, Any>):String{
    return StringBuffer().apply {
        Log.e("TAG", "sign: ${ascii(map)} ")
        append(ascii(map))
        append(key)
    }.toString().md5().uppercase(Locale.getDefault())
}

@JvmName("signThis")
fun Map<String, Any>.sign(): String = sign(this)

//ascii码转换
fun ascii(map: Map<String,Any>):String{
    val asciiStr = StringBuffer()
    val keyLists: MutableList<String> = map.keys.toMutableList()
    Log.e("TAG", "ascii: keyLists =$keyLists")
    keyLists.sort()
    for (i in keyLists.indices) {
        val key = keyLists[i]//key
        val value =map[key].toString()//value
        asciiStr.append("$key").append(value)
    }
    Log.e("ascii", "ascii: $asciiStr")
    return asciiStr.toString().md5().uppercase(Locale.getDefault())
}

fun mp3Url(host:String,id:Int):String{
    val timeStamp: Long = System.currentTimeMillis() / 1000
    return host+"?id="+id+"&time="+timeStamp+"&audio_token="+(key+timeStamp).md5()
}
