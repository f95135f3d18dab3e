/*
 * Wraps one mutable Int, resColor; unlike the other entities, it is not Serializable.
 */
package com.ty.qingsong.entity

data class DetailUserPictureBean(
    var resColor: Int

)
