/*
 * Immutable one-key login result: code, message, token, vendor and request identifiers.
 */
package com.ty.qingsong.third.alionekey

data class OneKeyBean(
    val carrierFailedResultData: String,
    val code: String,
    val msg: String,
    val requestCode: Int,
    val requestId: String,
    val token: String,
    val vendorName: String
)
