/*
 * Serializable entities for one item's detail response, where Data carries its title, image, url,
 * duration, listener count and list, and Int flags for collection status and VIP exclusivity.
 */
package com.ty.qingsong.entity

import java.io.Serializable

/**
 * The outer class holds no state, so the nested classes are used without creating an instance of
 * it.
 */
class DetailBean {

    /**
     * 数据模式实体类
     */
    public data class DetailBean(
        val code: Int,
        val `data`: Data,
        val environment: String,
        val msg: String
    ) : Serializable
    data class Data(
        val category_ids: String,
        val collection_status: Int,
        val duration:        String,
        val explain: String,
        val guid: String,
        val id: Int,
        val img: String,
        val is_vip_exclusive: Int,
        val key: String,
        val listener_List: List<String>,
        val listener_number: Int,
        val scenario: String,
        val sort: Int,
        val title: String,
        val type: Int,
        val url: String
    ):Serializable


}
