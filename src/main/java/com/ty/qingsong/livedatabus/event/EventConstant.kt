/*
 * Integer event codes used as identifiers; no two declared values are equal.
 */
package com.ty.qingsong.livedatabus.event

/**
 * 常量
 */

const val EVENT_LOGIN = 10010  // 登陆
const val EVENT_MINEFRAGMENT = 10011  // 我的页面
const val EVENT_HYPNOSIS = 10022
const val EVENT_MAINACTIVITY_TAG = 10020
const val EVENT_DETAIL = 10023 // 详情页面
const val EVENT_VIP = 10030 // 购买VIP页面
