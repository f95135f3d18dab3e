/*
 * Holds Serializable data classes: TabBean wraps one Data, which pairs a title with a mutable list
 * of DataList tabs.
 */
package com.ty.qingsong.entity

import java.io.Serializable

class HypnosisTab {

    data class TabBean(
        val code: Int,
        val data: Data,
        val environment: String,
        val msg: String
    ) : Serializable

    data class Data(
        val list: MutableList<DataList>,
        val title: String
    ) : Serializable

    /**
     * isSelect is the only var, so a tab's selection can change in place.
     */
    data class DataList(
        val id: Int,
        val img: String,
        val name: String,
        val sort: Int,
        val title: String,
        var isSelect: Boolean
    ): Serializable



}
