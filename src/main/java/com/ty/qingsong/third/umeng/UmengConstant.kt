package com.ty.qingsong.third.umeng

/**友盟统计：Umeng的appkey*/
const val UMENG_APP_KEY = "YOUR_UMENG_APP_KEY"
