/*
 * Holds a mutable result code and message as a Serializable pair with a compact toString.
 */
package com.ty.qingsong.entity

import java.io.Serializable

data class BaseBean(
        var resultCode: Int,
        var resultMsg: String

) : Serializable
{
    override fun toString(): String {
        return "BaseBean(resultCode=$resultCode, resultMsg=$resultMsg)"
    }
}
