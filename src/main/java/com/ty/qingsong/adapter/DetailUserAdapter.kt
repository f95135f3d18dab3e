/*
 * Shows a row of pictures, one per string in lists, each loaded by Glide into the item's
 * ImageView. setData swaps the whole list and redraws every item. onBindViewHolder also builds new
 * layout params for each item, so every item but the last gets a negative end margin.
 */
package com.ty.qingsong.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ty.qingsong.R

/**
 * setData stores the caller's list itself rather than a copy, so later changes to that list show
 * only after a notify call.
 */
class DetailUserAdapter(val context: Context, var lists: List<String> = mutableListOf()) : RecyclerView.Adapter<DetailUserAdapter.ViewHolder>() {
    fun setData(list: List<String>) {
        lists = list
        notifyDataSetChanged()
    }


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgPicture: ImageView = view.findViewById(R.id.img_picture)
        val relayout: RelativeLayout = view.findViewById(R.id.relayout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_detail_user_picture, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        //icon的宽高，包括margin
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        // The last position gets end margin 0 and every other position gets -20 px, so each
        // picture overlaps the next by 20 px. With three items, positions 0 and 1 get -20 and
        // position 2 gets 0. Fresh params are made on each bind because holders are recycled.
        when (position) {
            (lists.size - 1) -> {
                params.setMarginEnd(0)
            }
            else -> {
                params.setMarginEnd(-20)
            }
        }
        holder.relayout.layoutParams = params
        Glide.with(context).load(lists[position]).into(holder.imgPicture)

    }

    override fun getItemCount(): Int {
        return lists.size
    }
}
