/*
 * TokenBean wraps code, msg and environment around a Data payload holding token, uid and is_vip.
 */
package com.ty.qingsong.entity

import androidx.annotation.Keep

class Token {

    @Keep
    data class TokenBean(
        val code: Int,
        val data: Data,
        val environment: String,
        val msg: String
    )

    @Keep
    data class Data(
        val is_vip: Int,
        val token: String,
        val uid: Int
    )
}
