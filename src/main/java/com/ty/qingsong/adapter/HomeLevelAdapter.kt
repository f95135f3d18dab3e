/*
 * Shows HomeLevel.Data items as cards with a stretched background image, a title and a VIP tag,
 * and opens DetailActivity with the tapped item. setData replaces the whole list and redraws all
 * rows. onBindViewHolder reads each item by position, both while binding and later inside the
 * click handler. It inflates item_home_level, not the layout HomeAllLevelItemAdapter uses, though
 * it looks up the same view ids.
 */
package com.ty.qingsong.adapter

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ty.qingsong.R
import com.ty.qingsong.entity.Home
import com.ty.qingsong.entity.HomeLevel
import com.ty.qingsong.ui.activity.DetailActivity

/**
 * lists defaults to an empty list, so the adapter shows zero rows until setData or a constructor
 * argument supplies items.
 */
class HomeLevelAdapter(val context: Context, var lists: List<HomeLevel.Data> = mutableListOf()) : RecyclerView.Adapter<HomeLevelAdapter.ViewHolder>() {
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * notifyDataSetChanged rebinds every visible row instead of working out what changed, so each
     * call redraws everything, even when only one item differs.
     */
    fun setData(list: List<HomeLevel.Data>) {
        lists = list
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun click(data: Home.Data)
    }


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val relMain = itemView.findViewById<RelativeLayout>(R.id.rel_main)
        val cons = itemView.findViewById<ConstraintLayout>(R.id.cons)
        val img_play_hypnosis = itemView.findViewById<ImageView>(R.id.img_play_hypnosis)
        val img_bg: ImageView = itemView.findViewById(R.id.img_bg)
        val tv_describe: TextView = itemView.findViewById(R.id.tv_describe)
        val tv_is_vip: TextView = itemView.findViewById(R.id.tv_is_vip)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_home_level, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d(TAG, "onBindViewHolder: list = ${lists.size}")
        // Set on every bind because holders are recycled. Only is_vip_exclusive == 1 (VIP only) shows the VIP
        // tag.
        holder.tv_is_vip.visibility = if (lists[position].is_vip_exclusive == 1) View.VISIBLE else View.GONE
        // FIT_XY stretches the image over the whole ImageView whatever its aspect ratio.
        holder.img_bg.scaleType = ImageView.ScaleType.FIT_XY
        Glide.with(context).load(lists[position].img).into(holder.img_bg)
        holder.tv_describe.text = lists[position].title

        // The handler is replaced on every bind, so a recycled holder opens the item it shows now,
        // looked up by the bound position at tap time.
        holder.itemView.setOnClickListener {
            val result = lists[position]
            val intent = Intent(context, DetailActivity::class.java)
            // Sent under "level_detail" with come = "level", unlike the "banner_detail" / "all"
            // pair used for banners. HomeLevel.Data goes as a Serializable.
            intent.putExtra("level_detail", result)
            intent.putExtra("come", "level")
            context.startActivity(intent)
        }
    }

    /**
     * The count follows lists directly, so assigning lists without setData leaves the shown rows
     * stale until some notify call.
     */
    override fun getItemCount(): Int {
        return lists.size
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }
}
