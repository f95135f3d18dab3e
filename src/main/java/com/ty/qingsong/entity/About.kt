/*
 * Groups immutable data classes for one nested response: AboutBean wraps a code, message and
 * environment around Data, which pairs Contact and Share.
 */
package com.ty.qingsong.entity

object About {


    data class AboutBean(
            val code: Int,
            val data: Data,
            val environment: String,
            val msg: String
    )

    data class Data(
            val contact: Contact,
            val share: Share
    )

    /**
     * Every property is a non-null val, so a Contact needs all eighteen values at construction;
     * the generated copy function is the way to change one.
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
    )

    data class Share(
            val desc: String,
            val img: String,
            val link: String,
            val title: String
    )

}
