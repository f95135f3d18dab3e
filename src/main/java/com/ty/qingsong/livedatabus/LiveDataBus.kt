package com.ty.qingsong.livedatabus

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.ty.qingsong.livedatabus.event.DefaultEvent
import com.ty.qingsong.livedatabus.event.Event

/** Events between screens, one LiveData per key. */
object LiveDataBus {
    private val liveDataMap = HashMap<String, MutableLiveData<Any>>()

    fun with(key: Int): Event = DefaultEvent(liveDataMap, key.toString())

    /** Delivers [value] to the key's observer; from another thread it is posted to the main one. */
    fun send(key: Int, value: Any) {
        val liveData = liveDataMap[key.toString()] ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) liveData.value = value else liveData.postValue(value)
    }
}
