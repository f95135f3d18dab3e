/*
 * Serializable data classes for a collection-list response: CollectionBean carries code, msg,
 * environment and a Data, whose list holds DateList entries that each embed one BannerInfo with
 * title, image, url and duration.
 */
package com.ty.qingsong.entity

import java.io.Serializable

/**
 * 收藏界面实体类
 */
object Collection {




    data class CollectionBean(
        val code: Int,
        val `data`: Data,
        val environment: String,
        val msg: String
    ) : Serializable

    data class Data(
        val list: List<DateList>
    ) : Serializable

    data class DateList(
        val banner_id: Int,
        val banner_info: BannerInfo,
        val id: Int,
        val type: Int
    ) : Serializable

    data class BannerInfo(
        val duration: String,
        val id: Int,
        val img: String,
        val title: String,
        val url: String
    ) : Serializable
}
