/*
 * PaymentBean wraps a code, message and environment around one Data holding an integer pay_status.
 */
package com.ty.qingsong.entity

object Payment {
    data class PaymentBean(
        val code: Int,
        val `data`: Data,
        val environment: String,
        val msg: String
    )

    data class Data(
        val pay_status: Int
    )

}
