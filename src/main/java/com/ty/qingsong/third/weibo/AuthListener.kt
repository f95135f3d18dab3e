package com.ty.qingsong.third.weibo

/**
 * 微博认证授权回调类。
 */
class AuthListener
