/*
 * Shows the banners of one home section as cards with a stretched background image, a title and a
 * VIP tag. Tapping a card starts DetailActivity with that banner. The list comes through the
 * constructor and the adapter never calls a notify method itself, so HomeAllLevelItemAdapter
 * instances are built anew to show other banners, as HomeAllLevelAdapter does on each bind.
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
import com.ty.qingsong.ui.activity.DetailActivity

class HomeAllLevelItemAdapter(val context: Context, var list: List<Home.Banner>) : RecyclerView.Adapter<HomeAllLevelItemAdapter.ViewHolder>() {


    /**
     * Views are found through itemView, which is the view passed to this constructor.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val relMain = itemView.findViewById<RelativeLayout>(R.id.rel_main)
        val cons = itemView.findViewById<ConstraintLayout>(R.id.cons)
        val img_play_hypnosis = itemView.findViewById<ImageView>(R.id.img_play_hypnosis)
        val img_bg: ImageView = itemView.findViewById(R.id.img_bg)
        val tv_describe: TextView = itemView.findViewById(R.id.tv_describe)
        val tv_is_vip: TextView = itemView.findViewById(R.id.tv_is_vip)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_collection_hypnosis, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d(TAG, "onBindViewHolder: list = ${list.size}")
        // Both branches are set because views are recycled. Only is_vip_exclusive == 1 (VIP only) shows the
        // tag, and any other value hides it.
        holder.tv_is_vip.visibility = if (list[position].is_vip_exclusive == 1) View.VISIBLE else View.GONE
        // FIT_XY stretches the picture to the view's bounds in both directions, ignoring its
        // aspect ratio.
        holder.img_bg.scaleType = ImageView.ScaleType.FIT_XY
        Glide.with(context).load(list[position].img).into(holder.img_bg)
        holder.tv_describe.text = list[position].title

        // The handler is set again on each bind. When tapped, it reads list at the position
        // captured at bind time and starts the activity from the adapter's context.
        holder.itemView.setOnClickListener {
            val result = list[position]
            val intent = Intent(context, DetailActivity::class.java)
            // Sent under "banner_detail" with come = "all". HomeLevelAdapter sends "level_detail"
            // / "level" instead. Home.Banner goes as a Serializable.
            intent.putExtra("banner_detail", result)
            intent.putExtra("come", "all")
            context.startActivity(intent)
        }

    }

    override fun getItemCount(): Int {
        return list.size
    }


}
