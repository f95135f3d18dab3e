/*
 * Holds the fields of a WeChat OAuth access-token response, named exactly as their snake_case
 * keys.
 */
package com.ty.qingsong.third.weichat

data class AccessTokenData(
    val access_token: String,//接口调用凭证
    val expires_in: Int,//access_token接口调用凭证超时时间，单位（秒）
    val openid: String,//授权用户唯一标识
    val refresh_token: String,//用户刷新access_token
    val scope: String,//用户授权的作用域，使用逗号（,）分隔
    val unionid: String//当且仅当该移动应用已获得该用户的userinfo授权时，才会出现该字段。
)
