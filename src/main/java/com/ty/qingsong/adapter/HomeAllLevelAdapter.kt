/*
 * Shows a list of Home.Data sections, each with a name, a title, a "more" text and a nested
 * two-column grid of its banners. setData takes the new list, keeping the old one when given null,
 * and redraws. onBindViewHolder fills in the texts and routes taps on "more" to the one registered
 * listener. It also hands the section's banner_list to a new HomeAllLevelItemAdapter, which opens
 * DetailActivity when a banner is tapped.
 */
package com.ty.qingsong.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ty.qingsong.R
import com.ty.qingsong.entity.Home

class HomeAllLevelAdapter(val context: Context) : RecyclerView.Adapter<HomeAllLevelAdapter.ViewHolder>() {

    var list: List<Home.Data> = mutableListOf()
    /**
     * Only one listener is held, and a later setOnItemClickListener call replaces it. With none
     * set, taps on "more" do nothing.
     */
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * A null argument leaves the current list in place but still causes a full redraw.
     */
    fun setData(lists: List<Home.Data>?) {
        Log.d(TAG, "setData:lists =" + lists + " ")
        if (lists != null) {
            list = lists
        }
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun click(data: Home.Data)
    }


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tv_name = view.findViewById<TextView>(R.id.tv_name)
        val tv_title = view.findViewById<TextView>(R.id.tv_title)
        val tv_more = view.findViewById<TextView>(R.id.tv_more)
        val recycler_all_item = view.findViewById<RecyclerView>(R.id.recycler_all_item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_home_all_level, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d(TAG, "onBindViewHolder: list = $list")
        Log.d(TAG, "onBindViewHolder: banner_list = ${list[position].banner_list.size}")
        holder.tv_name.text = list[position].name
        holder.tv_title.text = list[position].title
        // The lambda keeps this bind's position and reads list at that index when tapped.
        holder.tv_more.setOnClickListener {
            onItemClickListener?.click(list[position])
        }

        // A new GridLayoutManager and a new nested adapter are built on every bind, so a recycled
        // holder never keeps the previous section's banners.
        val manager = GridLayoutManager(context, 2)
        manager.orientation = GridLayoutManager.VERTICAL
        holder.recycler_all_item.layoutManager = manager
        holder.recycler_all_item.adapter = HomeAllLevelItemAdapter(context, list[position].banner_list)

    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }
}
