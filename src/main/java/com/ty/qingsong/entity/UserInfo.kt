/*
 * Immutable data classes form one nested record: UserInfoBean carries code, msg and environment
 * around a Data, which pairs a user profile with a VIP record. Every class implements
 * Serializable, and so does each nested field type, so a whole UserInfoBean can go through Java
 * serialization.
 */
package com.ty.qingsong.entity

import java.io.Serializable

/**
 * des   : 用户信息
 */
class UserInfo {

    data class UserInfoBean (

        val code: Int,
        val `data`: Data,
        val environment: String,
        val msg: String
    ):Serializable

    /**
     * user_info's type resolves to the nested UserInfo below, which shadows the enclosing class of
     * the same name.
     */
    data class Data (

        val user_info: UserInfo,
        val vip_info: VipInfo
    ):Serializable

    /**
     * As a data class, equals and hashCode compare every field here, password included.
     */
    data class UserInfo (

        val apple_sub: String,
        val avatar: String,
        val birthday: String,
        val c_time: String,
        val channel_id: Int,
        val date_v: String,
        val from: String,
        val id: Int,
        val launch_task_id: Int,
        val login_type: Int,
        val mobile: String,
        val nickname: String,
        val os_type: Int,
        val password: String,
        val pdf_no: String,
        val pitcher_id: Int,
        val qq_unionid: String,
        val ref: String,
        val sex: Int,
        val status: Int,
        val sys: String,
        val u_time: String,
        val unionid: String,
        val weibo_unionid: String
    ):Serializable

    /**
     * Expiry appears in three fields: e_time and e_time_day as strings, and e_time_int as a Long.
     */
    data class VipInfo (

        val c_time: String,
        val date_v: String,
        val e_time: String,
        val e_time_day: String,
        val e_time_int: Long,
        val id: Int,
        val status: Int,
        val sys: String,
        val u_time: String,
        val uid: Int,
        val vip_end_status: Int,
        val vip_type: String,
        val vip_type_note: String
    ):Serializable
}
