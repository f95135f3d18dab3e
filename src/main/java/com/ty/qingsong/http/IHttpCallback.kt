/*
 * Result of one request: success data or an error text.
 */
package com.ty.qingsong.http

interface IHttpCallback {
    fun onSuccess(data: Any?)
    fun onFailed(error: Any?)
}
