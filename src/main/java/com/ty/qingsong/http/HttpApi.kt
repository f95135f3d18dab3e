/*
 * Contract for HTTP clients: async get and post report to IHttpCallback, sync variants default to
 * returning a bare Any, and requests cancel by tag or all together.
 */
package com.ty.qingsong.http

interface HttpApi {

    fun get(urlStr:String, token:String="", callback: IHttpCallback)

    fun get(params: Map<String, Any>, urlStr:String,token:String="", callback: IHttpCallback)

    fun getSync(params: Map<String, Any>, urlStr:String): Any = Any()

    fun post(body: Any?, urlStr:String, token:String="", callback: IHttpCallback)

    fun postSync(body: Any, urlStr:String): Any = Any()

    fun cancelRequest(tag:Any?)

    fun cancelAllRequest()
}
