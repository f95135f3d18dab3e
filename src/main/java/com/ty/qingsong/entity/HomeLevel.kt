/*
 * Wraps flat entries in the same code, msg and environment envelope, giving category and scenario
 * ids both as strings and as lists.
 */
package com.ty.qingsong.entity

import java.io.Serializable

class HomeLevel {
    data class HomeLevelBean(
        val code: Int,
        val `data`: List<Data>,
        val environment: String,
        val msg: String
    ):Serializable

    data class Data(
        val category_id_array: List<Int>,
        val category_ids: String,
        val duration: Any,
        val id: Int,
        val img: String,
        val is_vip_exclusive: Int,
        val scenario: String,
        val scenario_id_array: List<String>,
        val sort: Int,
        val title: String,
        val url: String
    ):Serializable
}
