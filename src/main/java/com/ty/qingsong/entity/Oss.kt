/*
 * OssBean wraps a code, message and environment around one Data record of key, bucket, endpoint
 * and token strings.
 */
package com.ty.qingsong.entity

object Oss {

    data class OssBean(
        val code: Int,
        val `data`: Data,
        val environment: String,
        val msg: String
    )

    data class Data(
        val AccessKeyId: String,
        val AccessKeySecret: String,
        val BucketName: String,
        val Endpoint: String,
        val Expiration: String,
        val SecurityToken: String
    )
}
