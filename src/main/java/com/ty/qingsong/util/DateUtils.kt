package com.ty.qingsong.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {

    /** The current time in milliseconds. */
    val curTime: Long
        get() = System.currentTimeMillis()

    /** Formats [millis] with [pattern] in the device's time zone, e.g. "yyyy-MM-dd". */
    fun switchPattern(pattern: String, millis: Long): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))
}
