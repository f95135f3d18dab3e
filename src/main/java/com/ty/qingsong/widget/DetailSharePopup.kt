/*
 * A bottom dialog with four share choices and a cancel button, built only through
 * DetailSharePopupWindowBuilder. The builder's listeners are read when a choice is tapped. Each
 * choice runs its listener, if there is one, and then dismisses; cancel only dismisses.
 */
package com.ty.qingsong.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import com.ty.qingsong.R
import kotlinx.android.synthetic.main.layout_detail_share.*

/**
 * 分享弹窗: WeChat, Moments, QQ and more along the bottom of the screen; a choice runs its listener
 * and closes the popup.
 */
class DetailSharePopup private constructor(context: Context, private val builder: DetailSharePopupWindowBuilder) :
    Dialog(context, R.style.Dialog) {

    // Runs when the dialog is first shown, and sets the window to full width, pinned to the
    // bottom.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_detail_share)
        window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
        tv_share_wechat.setOnClickListener { choose(builder.weiChatListener) }
        tv_share_pyq.setOnClickListener { choose(builder.pyqListener) }
        tv_share_qq.setOnClickListener { choose(builder.qqListener) }
        tv_share_more.setOnClickListener { choose(builder.moreListener) }
        tv_share_cancel.setOnClickListener { dismiss() }
    }

    // An unset listener is null, so that choice just closes the popup.
    private fun choose(listener: (() -> Unit)?) {
        listener?.invoke()
        dismiss()
    }

    // Obtained only through init, because its constructor is private. Each setter returns the same
    // builder, so calls chain before build.
    class DetailSharePopupWindowBuilder private constructor(private val context: Context) {
        internal var weiChatListener: (() -> Unit)? = null
        internal var pyqListener: (() -> Unit)? = null
        internal var qqListener: (() -> Unit)? = null
        internal var moreListener: (() -> Unit)? = null

        fun setWeiChatListener(listener: () -> Unit) = apply { weiChatListener = listener }

        fun setPyqListener(listener: () -> Unit) = apply { pyqListener = listener }

        fun setQQListener(listener: () -> Unit) = apply { qqListener = listener }

        fun setMoreListener(listener: () -> Unit) = apply { moreListener = listener }

        fun build() = DetailSharePopup(context, this)

        companion object {
            fun init(context: Context) = DetailSharePopupWindowBuilder(context)
        }
    }
}
