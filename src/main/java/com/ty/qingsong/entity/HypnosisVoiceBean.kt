/*
 * Pairs a text with a selection flag; both properties can be reassigned.
 */
package com.ty.qingsong.entity

data class HypnosisVoiceBean(
    var isSelect: Boolean,
    var text: String
)
