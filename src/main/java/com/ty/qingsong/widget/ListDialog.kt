/*
 * Shows a full-screen, cancelable dialog that lists people by name in a vertical RecyclerView and
 * reports the tapped one. onCreate hands the list to ListDialogAdapter. A row tap goes to the
 * OnListSelectListener and then closes the dialog, and the cancel button only closes it.
 */
package com.ty.qingsong.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.ty.qingsong.R
import kotlinx.android.synthetic.main.layout_list_dialog.*

/**
 * 列表弹窗
 */
class ListDialog(context: Context, val list: MutableList<PersonInfoBean>) :
    Dialog(context, R.style.Dialog) {
    private var onListSelectListener: OnListSelectListener? = null
    private lateinit var adapter: ListDialogAdapter

    companion object {
        /**
         * Every ListDialog shares this value, so a call made within 500 ms of the last accepted
         * showDialog is ignored: after a show at 1000, a call at 1400 is skipped and a call at
         * 1501 shows.
         */
        var currentTime = 0L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_list_dialog)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager

        adapter = ListDialogAdapter(list, context)
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener(object : ListDialogAdapter.OnItemClickListener {
            override fun onItemClick(personInfoBean: PersonInfoBean) {
                onListSelectListener?.setSelect(personInfoBean)
                // The dialog closes even when no listener is set.
                dismiss()
            }
        })

        btn_cancel.setOnClickListener {
            dismiss()
        }
    }

    /**
     * 展示弹窗
     */
    fun showDialog() {
        if (System.currentTimeMillis() - currentTime > 500){
            currentTime = System.currentTimeMillis()

            setCancelable(true)//允许点击空白和按返回键取消弹窗
            show()

            val window = window
            // The attributes are read after show(), changed, and then written back so they take
            // effect. Zero decor padding lets the full-screen content reach the window edges.
            val lp = window?.attributes
            lp?.gravity = Gravity.CENTER
            lp?.width = WindowManager.LayoutParams.MATCH_PARENT
            lp?.height = WindowManager.LayoutParams.MATCH_PARENT
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.attributes = lp
        }
    }

    /**
     * 设置选中监听
     */
    fun setOnListSelectListener(onListSelectListener: OnListSelectListener) {
        this.onListSelectListener = onListSelectListener
    }

    /**
     * 选中的回调
     */
    interface OnListSelectListener {
        fun setSelect(personInfoBean: PersonInfoBean)
    }
}
