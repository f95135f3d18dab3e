/*
 * Builds GET and form POST requests, moves them to the backend when one is set, and runs them
 * asynchronously on one shared client. Plain requests pass the body text to the callback whatever
 * the HTTP status, while downloads check the status and stream the body into a file. Failures
 * reach onFailed as the text from describe, and so do calls cancelled through cancelRequest or
 * cancelAllRequest.
 */
package com.ty.qingsong.http

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

/**
 * The one OkHttp client, signing every request through HeaderInterceptor (which also sends the
 * stored login token, so the token arguments are not sent again). Success hands the body text to
 * the callback, on OkHttp's thread.
 *
 * The system property "qingsong.backend" (for example http://127.0.0.1:8765) sends every request
 * to that server, keeping the path and query; without it the URLs go out as written.
 */
object OkhttpHelper : HttpApi {
    private const val TAG = "OkhttpHelper"

    /**
     * Shared by every call, so the cancel methods search the one dispatcher that holds all queued
     * and running requests.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(HeaderInterceptor())
        .build()

    /**
     * Keeps only the path and query of urlStr and appends them to the backend. For a path of
     * /api/v1/whole/sendSms and a query of a=1, the result is the backend without its trailing
     * slash plus /api/v1/whole/sendSms?a=1, so the slash is not doubled. With no query, nothing
     * follows the path. toHttpUrl throws IllegalArgumentException when urlStr is not an http or
     * https URL.
     */
    private fun target(urlStr: String): String {
        val backend = System.getProperty("qingsong.backend") ?: return urlStr
        val url = urlStr.toHttpUrl()
        return backend.trimEnd('/') + url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: "")
    }

    override fun get(urlStr: String, token: String, callback: IHttpCallback) {
        get(emptyMap(), urlStr, token, callback)
    }

    /**
     * Each param is added as its toString, URL-encoded, after any query already in urlStr.
     */
    override fun get(params: Map<String, Any>, urlStr: String, token: String, callback: IHttpCallback) {
        val url = target(urlStr).toHttpUrl().newBuilder().apply {
            params.forEach { (name, value) -> addQueryParameter(name, value.toString()) }
        }.build()
        enqueue(Request.Builder().url(url).get().build(), callback)
    }

    /**
     * Only a Map body is sent, each key and value as its toString; any other body, null included,
     * posts an empty form.
     */
    override fun post(body: Any?, urlStr: String, token: String, callback: IHttpCallback) {
        val form = FormBody.Builder().apply {
            (body as? Map<*, *>)?.forEach { (name, value) -> add(name.toString(), value.toString()) }
        }.build()
        enqueue(Request.Builder().url(target(urlStr)).post(form).build(), callback)
    }

    /**
     * Matches calls by their request tag. In this object, only fileDownLoad with a key sets one.
     */
    override fun cancelRequest(tag: Any?) {
        (client.dispatcher.queuedCalls() + client.dispatcher.runningCalls())
            .filter { it.request().tag() == tag }
            .forEach { it.cancel() }
    }

    /**
     * Cancelled calls still end in onFailure, so their callbacks get onFailed.
     */
    override fun cancelAllRequest() {
        client.dispatcher.cancelAll()
    }

    /** Downloads [url] into [file]; [key] tags the request, [i] is the caller's index. */
    fun fileDownLoad(url: String, file: File, token: String, key: String?, i: Int, callback: IHttpCallback) {
        Log.d(TAG, "fileDownLoad: $i $url")
        download(Request.Builder().url(target(url)).tag(key).get().build(), file, callback)
    }

    fun fileDownLoad(url: String, file: File, token: String, callback: IHttpCallback) {
        download(Request.Builder().url(target(url)).get().build(), file, callback)
    }

    private fun download(request: Request, file: File, callback: IHttpCallback) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback.onFailed(describe(e))

            // A non-2xx answer fails as "HTTP <code>", for example "HTTP 404", without opening the
            // file. Otherwise the file is overwritten with the body, and the File itself goes to
            // onSuccess.
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        callback.onFailed("HTTP ${it.code}")
                        return
                    }
                    try {
                        file.outputStream().use { out -> it.body!!.byteStream().copyTo(out) }
                    } catch (e: IOException) {
                        callback.onFailed(describe(e))
                        return
                    }
                    callback.onSuccess(file)
                }
            }
        })
    }

    private fun enqueue(request: Request, callback: IHttpCallback) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback.onFailed(describe(e))

            override fun onResponse(call: Call, response: Response) {
                // A missing body becomes an empty string. An error reading the body goes to
                // onFailed instead of onSuccess.
                val text = try {
                    response.use { it.body?.string() ?: "" }
                } catch (e: IOException) {
                    callback.onFailed(describe(e))
                    return
                }
                callback.onSuccess(text)
            }
        })
    }

    // Callers retry when the error text contains "timeout".
    private fun describe(e: IOException): String =
        if (e is SocketTimeoutException) "timeout: $e" else e.toString()
}
