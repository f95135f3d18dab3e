/*
 * Nests Serializable data classes for a response envelope carrying code, msg and environment,
 * whose data list holds sections that each carry their own list of banner entries.
 */
package com.ty.qingsong.entity

import java.io.Serializable

object Home {


    data class HomeAllLevel(
        val code: Int,
        val `data`: List<Data>,
        val environment: String,
        val msg: String
    ): Serializable
    data class Data(
        val banner_list: List<Banner>,
        val id: Int,
        val name: String,
        val title: String
    ): Serializable

    data class Banner(
        val category_ids: String,
        val id: Int,
        val img: String,
        val is_vip_exclusive: Int,
        val scenario: String,
        val sort: Int,
        val title: String,
        val url: String
    ): Serializable
}
