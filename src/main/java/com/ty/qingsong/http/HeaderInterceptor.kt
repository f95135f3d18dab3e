/*
 * OkHttp interceptor that stamps every request with device and app headers and a sign header. It
 * gathers those headers plus GET query parameters, POST form fields or top-level JSON body fields
 * into one list of name-value pairs. It sorts them by name, joins them as name=value with "&",
 * appends the appkey pair and sends the MD5 of that string. The request is then rebuilt to force a
 * network fetch.
 */
package com.ty.qingsong.http

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import okhttp3.CacheControl
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

class HeaderInterceptor : Interceptor {

    companion object {
        private val gson = GsonBuilder().enableComplexMapKeySerialization().create()
        private val mapType = object : TypeToken<Map<String, Any?>>() {}.type
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val headers = mutableListOf(
            "appid" to "xxxxxx",
            "platform" to "android",
            "timestamp" to System.currentTimeMillis().toString(),
            "brand" to DeviceUtils.getManufacturer(),
            "model" to DeviceUtils.getModel(),
            "uuid" to DeviceUtils.getUniqueDeviceId(),
            "network" to NetworkUtils.getNetworkType().name,
            "system" to DeviceUtils.getSDKVersionName(),
            "version" to AppUtils.getAppVersionName()
        )
        // The token header is sent, and signed, only when a non-empty token is stored under
        // sp_key_user_token.
        val localToken = SPStaticUtils.getString("sp_key_user_token", "")
        if (localToken.isNotEmpty()) {
            headers.add("token" to localToken)
        }
        // Headers are copied in first, so they are signed alongside the request parameters;
        // duplicate names are kept, not merged.
        val params: ArrayList<Pair<String, String>> = arrayListOf()
        params.addAll(headers)
        val method = request.method

        //处理GET请求
        if ("GET" == method) {
            val queryNames = request.url.queryParameterNames
            queryNames.forEach {
                // queryParameterNames is a set and queryParameter returns the first value, so
                // ?x=1&x=2 signs only x=1.
                val value = request.url.queryParameter(it) ?: ""
                params.add(it to value)
            }
        }
        //处理POST表单请求
        val body = request.body
        if ("POST" == method && body is FormBody) {
            for (i in 0 until body.size ) {
                val name = body.name(i)
                val value = body.value(i)
                params.add(name to value)
            }
        }
        // 处理 JSON 格式的 POST 请求
        if ("POST" == method && body != null && body.contentType()?.type == "application" && body.contentType()?.subtype == "json" ) {
            val json = runCatching {
                val buffer = Buffer().apply {
                    body.writeTo(this)
                }
                buffer.readByteString().utf8()
            }
            // Gson reads JSON numbers into Double here, so {"id":1} signs as "id=1.0", and a null
            // signs as "id=null"; if the body can't be read, its fields are left out of the
            // signature.
            json.onSuccess {
                val map = gson.fromJson<Map<String, Any?>>(it, mapType)
                map.entries.forEach { obj ->
                    params.add(obj.key to obj.value.toString())
                }
            }
        }
        // sortedBy compares case-sensitively and keeps equal names in insertion order; e.g. pairs
        // b=2 and a=1 give "a=1&b=2&appkey=YOUR_APP_KEY".
        val sign = params.sortedBy { it.first }
            .joinToString(separator = "&") { "${it.first}=${it.second}" } + "&appkey=YOUR_APP_KEY"
        // FORCE_NETWORK bypasses the HTTP cache, and each header call replaces any same-named
        // header already on the request.
        val builder = request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK)
        headers.forEach { builder.header(it.first, it.second) }
        //根据参数，使用"&"及"=" 将参数串联；并以appkey结尾，进行md5加密后，作为sign传递
        val value = EncryptUtils.encryptMD5ToString(sign)
        builder.header("sign", value)
        // newBuilder already copies the method and body, so other methods pass through unchanged.
        if ("POST" == method && body != null) {
            builder.post(body)
        } else if ("GET" == method) {
            builder.get()
        }

        return chain.proceed(builder.build())
    }
}
