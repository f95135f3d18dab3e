/*
 * Shows a full-screen dialog with the given tips text and two actions, cancel and confirm. Both
 * actions close the dialog; only confirm calls the OnClickSureListener, if one is set. The text is
 * copied into the view in onCreate, so changing tips later does not update a dialog that is
 * already created.
 */
package com.ty.qingsong.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import com.ty.qingsong.R
import kotlinx.android.synthetic.main.layout_tips_dialog.*

/**
 * 提示弹窗
 */
class TipsDialog(context: Context, var tips: String) : Dialog(context, R.style.Dialog) {

    private var onClickSureListener: OnClickSureListener? = null

    companion object {
        /**
         * All TipsDialog instances share this value, but it is separate from the other dialogs'
         * timers. So this class accepts at most one showDialog call per 500 ms.
         */
        var currentTime = 0L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_tips_dialog)
        tv_content.text = tips

        tv_cancel.setOnClickListener {
            dismiss()
        }

        tv_sure.setOnClickListener {
            onClickSureListener?.sure()
            dismiss()
        }
    }

    /**
     * 展示弹窗
     */
    fun showDialog() {
        if (System.currentTimeMillis() - currentTime > 500) {
            currentTime = System.currentTimeMillis()

            show()

            val window = window
            val lp = window?.attributes
            lp?.gravity = Gravity.CENTER
            lp?.width = WindowManager.LayoutParams.MATCH_PARENT
            lp?.height = WindowManager.LayoutParams.MATCH_PARENT
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.attributes = lp
        }
    }

    /**
     * 设置确定监听
     */
    fun setOnClickSureListener(onClickSureListener: OnClickSureListener) {
        this.onClickSureListener = onClickSureListener
    }

    /**
     * 确定的回调
     */
    interface OnClickSureListener {
        fun sure()
    }
}
