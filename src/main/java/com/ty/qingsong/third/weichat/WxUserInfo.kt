/*
 * Holds a user profile as nine read-only properties with data-class equality and copy.
 */
package com.ty.qingsong.third.weichat

data class WxUserInfo(
    val city: String,
    val country: String,
    val headimgurl: String,
    val nickname: String,
    val openid: String,
    val privilege: List<String>,
    val province: String,
    val sex: Int,
    val unionid: String
)
