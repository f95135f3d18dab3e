/*
 * Shows a full-screen dialog with one text field and a confirm button, and passes the trimmed
 * input to an OnEditListener. Confirming always closes the dialog, but the listener is called only
 * when the trimmed text is not empty. showDialog ignores calls within 500 ms of the last call
 * accepted by any SingleEditDialog.
 */
package com.ty.qingsong.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import com.ty.qingsong.R
import kotlinx.android.synthetic.main.layout_single_edit_dialog.*

/**
 * 一个输入框的弹窗
 */
class SingleEditDialog(
    context: Context,
    val name: String = ""
) : Dialog(context, R.style.Dialog) {

    private var onEditListener: OnEditListener? = null
    // Read fresh on each access, so it needs the layout set in onCreate. For example, "  ab "
    // gives "ab", and blank input gives an empty string.
    val editContent: String
        get() = edit.text.toString().trim()

    companion object {
        var currentTime = 0L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_single_edit_dialog)

        btn_sure.setOnClickListener {
            // Input made only of whitespace trims to empty, so the dialog closes without a
            // callback.
            if (editContent.isEmpty()){
                dismiss()
                return@setOnClickListener
            }
            onEditListener?.editContent(editContent)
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
     * 设置输入监听
     */
    fun setOnEditListener(onEditListener: OnEditListener) {
        this.onEditListener = onEditListener
    }

    /**
     * 输入回调
     */
    interface OnEditListener {
        fun editContent(content: String = "")
    }
}
