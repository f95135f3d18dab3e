/*
 * Declares how an untyped Observer is registered on a ComponentActivity or Fragment, either bound
 * to its lifecycle (observe) or independent of it (observeForever).
 */
package com.ty.qingsong.livedatabus.event

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

interface Event {
    fun  observe(activity: ComponentActivity,observer: Observer<Any>)
    fun observe(fragment:  Fragment, observer: Observer<Any>)
    fun observeForever(
        activity: ComponentActivity, observer: Observer<Any>
    )

    fun observeForever(
        fragment: Fragment, observer: Observer<Any>
    )
}
