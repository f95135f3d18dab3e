/*
 * PlayingBean wraps a code, message and environment around a list of Data items, and both classes
 * implement Serializable.
 */
package com.ty.qingsong.entity

import java.io.Serializable

class Playing {

    data class PlayingBean(
        val code: Int,
        val `data`: List<Data>,
        val environment: String,
        val msg: String
    ) : Serializable

    /**
     * The title field is typed Any, so readers must check its runtime type before using it.
     */
    data class Data(
        val category_id_array: List<Int>,
        val category_ids: String,
        val id: Int,
        val img: String,
        val is_vip_exclusive: Int,
        val scenario: String,
        val scenario_id_array: List<String>,
        val sort: Int,
        val title: Any,
        val url: String
    ) : Serializable

}
