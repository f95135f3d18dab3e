package com.ty.qingsong.util.activityutils

import android.app.Activity

/** The activities that are created and not yet destroyed. */
object ActivityUtil {
    private val activities = mutableListOf<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }
}
