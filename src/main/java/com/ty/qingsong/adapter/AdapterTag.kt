package com.ty.qingsong.adapter

import androidx.recyclerview.widget.RecyclerView

/** The log tag of an adapter: its class name. */
val RecyclerView.Adapter<*>.TAG: String
    get() = javaClass.simpleName
