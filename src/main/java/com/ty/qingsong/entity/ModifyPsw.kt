/*
 * Object holding ModifyPswBean, whose data is a plain String beside code and msg.
 */
package com.ty.qingsong.entity

object ModifyPsw {
    data class ModifyPswBean(
        val code: Int,
        val data: String,
        val environment: String,
        val msg: String,
    )
}
