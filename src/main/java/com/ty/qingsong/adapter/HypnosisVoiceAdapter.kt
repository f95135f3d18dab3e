/*
 * Shows hypnosis audio items in a RecyclerView and keeps one selected row. The selection lives in
 * two places that must agree: lastSelectedPosition, and each item's isSelect flag, which shows or
 * hides the check mark. A row tap, showLastPosition or showNextPosition moves the selection, and a
 * tap on a new row also calls the listener's play with that position. Taps are acted on only when
 * MyApp.isLogin is true; otherwise they start the one-key login flow. Each selection change
 * redraws the whole list.
 */
package com.ty.qingsong.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.entity.HypnosisTab.DataList
import com.ty.qingsong.third.alionekey.OneKeyLoginHelper
import com.ty.qingsong.util.setRadius

/**
 * 催眠音频
 */
class HypnosisVoiceAdapter(val context: Context, var lists: MutableList<DataList> = arrayListOf()) : RecyclerView.Adapter<HypnosisVoiceAdapter.ViewHolder>() {
    private val TAG = "HypnosisVoiceAdapter"

    private var onItemClickListener: OnItemClickListener? = null //单击事件监听
    /**
     * Starts at 0, but nothing here sets the first item's isSelect, so the caller keeps the flag
     * and this index in step.
     */
    private var lastSelectedPosition = 0


    fun setData(list: MutableList<DataList>) {
        // lastSelectedPosition is kept as it was, so it must still fall inside the new list.
        lists = list
        notifyDataSetChanged()
    }



    /**
     * Moves the selection one row up, e.g. from 3 to 2, clearing the old row's flag first; at 0 it
     * does nothing.
     */
    fun showLastPosition() {
        if (lastSelectedPosition == 0) {
            return
        }
        lists[lastSelectedPosition].isSelect = false
        lastSelectedPosition--
        lists[lastSelectedPosition].isSelect = true
        notifyDataSetChanged()
    }

    /**
     * Moves the selection one row down and stops at the last index; an empty list is left alone.
     */
    fun showNextPosition() {
        if (lastSelectedPosition >= lists.size - 1) {
            return
        }
        lists[lastSelectedPosition].isSelect = false
        ++lastSelectedPosition
        lists[lastSelectedPosition].isSelect = true
        notifyDataSetChanged()
    }

    fun currentItemPosition(): Int {
        return lastSelectedPosition
    }

    fun setCurrentItemPosition(position: Int) {
        // Only the index changes: no isSelect flag is touched and nothing is redrawn.
        lastSelectedPosition  = position
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_hypnosis_voice, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tv.text = lists[position].name
        holder.imgSelect.visibility = if (lists[position].isSelect) View.VISIBLE else View.GONE

        Glide.with(context).load(lists[position].img).apply(setRadius(24)).into(holder.imgShow)
        holder.itemView.setOnClickListener {
            if (MyApp.isLogin) {
                // A tap on the row that is already selected does nothing, so play is not called
                // twice for it.
                if (lastSelectedPosition != position) {
                    lists[lastSelectedPosition].isSelect = false
                    Log.d(TAG, "onBindViewHolder: lastSelectedPosition = $lastSelectedPosition")
                    lists[position].isSelect = true
                    lastSelectedPosition = position
                    Log.d(TAG, "onBindViewHolder: SelectedPosition = $position")
                    notifyDataSetChanged()
                    onItemClickListener?.play(position)
                }
            } else {
                // The cast requires this adapter's context to be an AppCompatActivity.
                OneKeyLoginHelper.oneKeyLogin(context as AppCompatActivity)// 一键登录
            }
        }
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cons = view.findViewById<ConstraintLayout>(R.id.cons)
        val imgShow: ImageView = view.findViewById(R.id.img_show)
        val tv: TextView = view.findViewById(R.id.tv)
        val imgSelect: ImageView = view.findViewById(R.id.img_selected)
    }

    /**
     * 设置Item点击监听
     */
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * 单击事件监听器
     */
    interface OnItemClickListener {
        fun play(position: Int)
    }
}
