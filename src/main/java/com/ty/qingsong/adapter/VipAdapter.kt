/*
 * Lists VIP comments in a RecyclerView, where each row shows the nickname, VIP type and comment
 * text of the Comment at its position. setData swaps in a new list and redraws every row.
 */
package com.ty.qingsong.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ty.qingsong.R
import com.ty.qingsong.entity.Vip.Comment

/**
 * 评论
 */
class VipAdapter(val context: Context, var lists: MutableList<Comment> = ArrayList()) : RecyclerView.Adapter<VipAdapter.ViewHolder>() {

    /**
     * Keeps the passed list itself and redraws all rows, with no diffing between the old and new
     * lists.
     */
    fun setData(list: MutableList<Comment>) {
        lists = list
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_vip_voice, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // All three fields are set on every bind, so nothing from a reused holder's earlier row
        // shows through.
        holder.tv_name.text = lists[position].nickname
        holder.tv_vip_level.text = lists[position].vip_type
        holder.tv_describe.text = lists[position].comment
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tv_name: TextView = view.findViewById(R.id.tv_name)
        val tv_vip_level: TextView = view.findViewById(R.id.tv_vip_level)
        val tv_describe: TextView = view.findViewById(R.id.tv_describe)
    }
}
