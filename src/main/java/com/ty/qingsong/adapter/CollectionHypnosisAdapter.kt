/*
 * Shows collected hypnosis items as image cards in a RecyclerView. setData hands the adapter a new
 * list and redraws every row. Each bind loads the item's banner image with Glide, crops it to fill
 * the card and hides the description and VIP labels. A tap on a card passes that item to whichever
 * OnItemClickListener was last registered.
 */
package com.ty.qingsong.adapter

import android.content.Context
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
import com.ty.qingsong.entity.Collection

class CollectionHypnosisAdapter(val context: Context,var list: MutableList<Collection.DateList> = ArrayList()) : RecyclerView.Adapter<CollectionHypnosisAdapter.ViewHolder>() {
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * The given list is kept by reference, and notifyDataSetChanged rebinds every visible row
     * instead of computing which items changed.
     */
    fun setData(lists: MutableList<Collection.DateList>) {
        this.list = lists
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_collection_hypnosis,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The tapped item is looked up when the click happens; if no listener has been set, the
        // tap does nothing.
        holder.cons.setOnClickListener {
            onItemClickListener?.play(list[position])
        }
        // Both labels are hidden on every bind, so a recycled view never shows them even though
        // the title text is still filled in below.
        holder.tv_describe.visibility= View.GONE
        val bannerInfo = list[position].banner_info
        holder.img_bg.scaleType = ImageView.ScaleType.CENTER_CROP

        // If the image cannot be loaded, the default head icon from mipmap is shown instead.
        Glide.with(context).load(bannerInfo.img).error(R.mipmap.ic_mine_head)
            .into(holder.img_bg)
        holder.tv_describe.text=bannerInfo.title
        holder.tv_is_vip.visibility= View.GONE
    }

    override fun getItemCount(): Int = list.size

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }
    /**
     * Implemented by the screen hosting the list to receive the DateList of the card that was
     * tapped.
     */
    interface OnItemClickListener {
        fun play(data:Collection.DateList)
    }
    /**
     * Views are looked up once per inflated row, so rebinding a recycled row does no further
     * searches.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
       val relMain = itemView.findViewById<RelativeLayout>(R.id.rel_main)
       val cons = itemView.findViewById<ConstraintLayout>(R.id.cons)
       val img_play_hypnosis = itemView.findViewById<ImageView>(R.id.img_play_hypnosis)
       val img_bg = itemView.findViewById<ImageView>(R.id.img_bg)
       val tv_describe = itemView.findViewById<TextView>(R.id.tv_describe)
       val tv_is_vip = itemView.findViewById<TextView>(R.id.tv_is_vip)

    }
}
