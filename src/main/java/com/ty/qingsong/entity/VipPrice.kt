/*
 * Data classes mirroring a VIP price response: VipPriceBean carries the status code, message,
 * environment and a Data payload, which lists the priced Info plans and the PayType payment
 * options.
 */
package com.ty.qingsong.entity

object VipPrice {

    data class VipPriceBean(
        val code: Int,
        val `data`: Data,
        val environment: String,
        val msg: String
    )

    data class Data(
        val info: List<Info>,
        val pay_type: List<PayType>
    )

    data class Info(
        val content: String,
        val day: Int,
        val desc: String,
        val id: Int,
        val money: String,
        val old_money: String,
        val save_day: Int,
        val sort: Int,
        val status: Int,
        val times: Int,
        val title: String,
        val type: String
    )

    data class PayType(
        val title: String,
        val type: Int
    )
}
