/*
 * VerifyCodeBean carries code, msg and environment plus a list of Data entries holding one id
 * each.
 */
package com.ty.qingsong.entity

import androidx.annotation.Keep

class VerifyCode {

    @Keep
    data class VerifyCodeBean(
        val code: Int,
        val data: List<Data>,
        val environment: String,
        val msg: String
    )

    @Keep
    data class Data(
        val id: Int
    )
}
