/*
 * VipBasicBean wraps code, msg and environment around a Data payload nesting comments, a discount
 * time, prices and user payments, each a @Keep data class kept from shrinking.
 */
package com.ty.qingsong.entity

import androidx.annotation.Keep

object Vip {

    @Keep
    data class VipBasicBean(
        val code: Int,
        val `data`: Data,
        val environment: String,
        val msg: String
    )

    @Keep
    data class Data(
        val comment_list: MutableList<Comment>,
        val discount_time: DiscountTime,
        val price_list: List<Price>,
        val user_pay_list: List<UserPay>
    )

    @Keep
    data class Comment(
        val avatar: String,
        val comment: String,
        val id: Int,
        val nickname: String,
        val vip_type: String
    )

    @Keep
    data class DiscountTime(
        val time: Int
    )

    @Keep
    data class Price(
        val day: Int,
        val id: Int,
        val is_discount: Int,
        val money: Double,
        val month_price: Int,
        val type: String
    )

    @Keep
    data class UserPay(
        val avatar: String,
        val nickname: String,
        val time: String
    )
}
