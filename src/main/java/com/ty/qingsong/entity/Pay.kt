/*
 * PayBean wraps a code, message and environment around one Data record of order strings.
 */
package com.ty.qingsong.entity

import java.io.Serializable

object Pay {
    data class PayBean(
        val code: Int,
        val `data`: Data,
        val environment: String,
        val msg: String
    ) : Serializable

    /**
     * Data stays Serializable because PayBean holds it as a field.
     */
    data class Data(
        val order_no: String,
        val pay_type: String,
        val payment: String
    ) : Serializable

}
