/*
 * Shows collected voice items as rows with a cover image, title and duration. setData replaces the
 * backing list and redraws every row. Each bind fills the row from the item's banner_info and sets
 * a click handler. A tap opens DetailActivity for that item rather than calling the listener,
 * which is only stored by setOnItemClickListener.
 */
package com.ty.qingsong.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ty.qingsong.R
import com.ty.qingsong.entity.Collection
import com.ty.qingsong.ui.activity.DetailActivity

class CollectionVoiceAdapter(val context: Context,var list: MutableList<Collection.DateList> = ArrayList()) : RecyclerView.Adapter<CollectionVoiceAdapter.ViewHolder>() {
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * The passed list is kept by reference and every visible row is rebound.
     */
    fun setData(lists: MutableList<Collection.DateList>) {
        this.list = lists
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_collection_voice,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The intent carries the whole DateList under "banner_detail", so the type must be
        // Serializable or Parcelable for putExtra to accept it, and "come" is set to
        // "collectionvoice".
        holder.itemView.setOnClickListener {
            val intent = Intent(context, DetailActivity::class.java)
            intent.putExtra("banner_detail", list[position])
            intent.putExtra("come", "collectionvoice")

            context.startActivity(intent)
        }
        val bannerInfo = list[position].banner_info

        // If the cover image cannot be loaded, the default head icon is shown.
        Glide.with(context).load(bannerInfo.img).error(R.mipmap.ic_mine_head)
            .into(holder.imgVoice)
        holder.tvName.text=bannerInfo.title
        // Duration is shown exactly as stored in banner_info, with no formatting.
        holder.tvLength.text=bannerInfo.duration
    }

    override fun getItemCount(): Int = list.size

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }
    interface OnItemClickListener {
        fun play()
    }
    /**
     * The four views are found once when the row is inflated and reused on every bind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
       val imgVoice: ImageView =itemView.findViewById(R.id.img_voice)
       val tvName: TextView =itemView.findViewById(R.id.tv_voice_name)
       val tvLength: TextView =itemView.findViewById(R.id.tv_voice_length)
       val btnPlay: Button =itemView.findViewById(R.id.btn_play)

    }
}
