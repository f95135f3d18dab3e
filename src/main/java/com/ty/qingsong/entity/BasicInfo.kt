/*
 * Data classes that model a response: BasicIBean wraps a code, message and environment around
 * Data, which nests one Contact and one Share. Every class is Serializable so the whole tree can
 * be serialized as one object.
 */
package com.ty.qingsong.entity

import java.io.Serializable

object BasicInfo {
    data class BasicIBean(
        val code: Int,
        val `data`: Data,
        val environment: String,
        val msg: String
    ) : Serializable

    /**
     * Every field is non-null with no default, so each must be supplied when constructing a
     * Contact.
     */
    data class Contact(
        val admin_uid: Int,
        val c_time: String,
        val contact_number: String,
        val date_v: String,
        val func: String,
        val icon_url: String,
        val id: Int,
        val os_type: Int,
        val pay_type: String,
        val qq: String,
        val slogan: String,
        val status: Int,
        val sys: String,
        val title: String,
        val u_time: String,
        val value: String,
        val version: String,
        val version_info: String
    ) : Serializable

    data class Data(
        val contact: Contact,
        val share: Share
    ) : Serializable

    data class Share(
        val desc: String,
        val img: String,
        val link: String,
        val title: String
    ) : Serializable
}
