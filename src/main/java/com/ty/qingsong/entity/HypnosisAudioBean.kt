/*
 * Holds two Serializable data classes: AudioBean carries a code, message and environment around a
 * mutable list of Data items, each describing one audio entry.
 */
package com.ty.qingsong.entity

import java.io.File
import java.io.Serializable

class HypnosisAudioBean {

    data class AudioBean(
        val code: Int,
        val data: MutableList<Data>,
        val environment: String,
        val msg: String
    ) : Serializable

    /**
     * Only file is var and nullable, so it can be set later; as a data-class property it still
     * counts in equals and hashCode.
     */
    data class Data(
        val category_id_array: List<String>,
        val category_ids: String,
        val collection_status: Int,
        val duration: String,
        val id: Int,
        val img: String,
        val is_vip_exclusive: Int,
        val scenario: String,
        val scenario_id_array: List<String>,
        val sort: Int,
        val type: Int,
        val title: String,
        val url: String,
        val guid: String,
        val video: String,
        var file: File?,
        val key: String
    ) : Serializable


}
