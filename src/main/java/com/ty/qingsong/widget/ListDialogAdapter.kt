/*
 * Binds each PersonInfoBean to a row that shows its name. Every row except the last has a divider.
 * Row taps go to the OnItemClickListener that the owning dialog sets.
 */
package com.ty.qingsong.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ty.qingsong.R

/**
 * 列表弹窗
 */
class ListDialogAdapter(private val items: MutableList<PersonInfoBean>, var context: Context) :
    RecyclerView.Adapter<ListDialogAdapter.ViewHolder>() {
    private var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_list_dialog, parent, false))
    }

    /**
     * 设置布局
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val personInfoBean = items[position]

        holder.tv.text = personInfoBean.name
        // Only the last row hides its divider: with 3 items, position 2 is GONE while positions 0
        // and 1 are VISIBLE. Both branches are set because recycled holders keep their previous
        // visibility.
        holder.line.visibility = if (items.size - 1 == position) View.GONE else View.VISIBLE
        holder.itemView.setOnClickListener {
            // Uses the position captured when this row was bound. If no listener is set, the tap
            // does nothing.
            onItemClickListener?.onItemClick(items[position])
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        var linearMain: LinearLayout = itemView.findViewById(R.id.linear_main)
        var tv: TextView = itemView.findViewById(R.id.tv)
        var line: View = itemView.findViewById(R.id.line)
    }

    /**
     * 设置点击事件
     */
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener){
        this.onItemClickListener = onItemClickListener
    }

    /**
     * 点击事件回调
     */
    interface OnItemClickListener{
        fun onItemClick(personInfoBean: PersonInfoBean)
    }
}
