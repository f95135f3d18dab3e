package com.ty.qingsong.widget

/**
 * 被测人信息
 */
class PersonInfoBean(
    var name: String,//姓名
    var id: Int
)
