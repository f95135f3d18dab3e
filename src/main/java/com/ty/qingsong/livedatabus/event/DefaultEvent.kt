/*
 * Keeps one MutableLiveData per tag in a shared map and attaches callers' observers to this
 * event's tag. Each subscription first stores a new MutableLiveData under the tag, replacing any
 * earlier entry, and then observes it. The observe overloads bind to the owner's lifecycle, while
 * observeForever stays active until the owner's ON_DESTROY removes it.
 */
package com.ty.qingsong.livedatabus.event

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent

class DefaultEvent(
    private val liveDataMap: HashMap<String,MutableLiveData<Any>>,
    private val tag: String) : Event {
    override fun observe(activity: ComponentActivity, observer: Observer<Any>) {
        subscribe(activity,observer)
    }

    override fun observe(fragment: Fragment, observer: Observer<Any>) {
        subscribe(fragment,observer)
    }

    override fun observeForever(activity: ComponentActivity, observer: Observer<Any>) {
        subscribeForever(activity, observer)
    }

    override fun observeForever(fragment: Fragment, observer: Observer<Any>) {
        subscribeForever(fragment, observer)
    }

    /**
     * LiveData delivers to this wrapper only while the owner is at least STARTED, and drops it on
     * destroy.
     */
    private fun subscribe(owner: LifecycleOwner, observer: Observer<Any> ) {
        // 创建
        liveDataMap[tag] = MutableLiveData<Any> ()
        // 订阅事件
        liveDataMap[tag]?.observe(owner, {
            observer.onChanged(it)
        })
    }

    private fun subscribeForever(owner: LifecycleOwner, observer: Observer<Any> ) {
        liveDataMap[tag] = MutableLiveData<Any>()
        // Held in a local so the same instance can later be passed to removeObserver.
        val mObserver =  Observer<Any> {
            observer.onChanged(it)
        }
        // 订阅事件
        liveDataMap[tag]?.observeForever(mObserver)

        // 自动解绑
        owner.lifecycle.addObserver(object :LifecycleObserver{
            // Reads the map entry at destroy time, not the LiveData captured at subscribe.
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                // 解绑
                liveDataMap[tag]?.removeObserver(mObserver)
            }
        })
    }
}
