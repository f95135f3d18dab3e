/*
 * An agreement dialog configured by Builder and laid out in onCreate: a title, a fixed message
 * whose two bracketed names become clickable spans, and two buttons. The back key and taps outside
 * do not close it, and the buttons do not dismiss it, so a button listener has to. Tapping a link
 * opens WebViewActivity with that page's title and address.
 */
package com.ty.qingsong.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import com.ty.qingsong.R
import com.ty.qingsong.ui.activity.WebViewActivity
import kotlinx.android.synthetic.main.layout_ty_dialog.*

/**
 * The agreement dialog: a title, the message with links to the user agreement and the privacy
 * policy, and two buttons. It closes only through its buttons.
 */
class TyDialog private constructor(context: Context, private val builder: Builder) : Dialog(context, R.style.Dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_ty_dialog)
        setCancelable(false)
        // The width is the screen width times builder.widthFraction, so 1080 px with the default
        // 0.8 gives 864 px. Reassigning the attributes applies the change to the window.
        window?.attributes = window?.attributes?.apply {
            width = (context.resources.displayMetrics.widthPixels * builder.widthFraction).toInt()
        }
        tv_dialog_title.text = builder.title
        tv_dialog_message.text = message()
        // Without LinkMovementMethod the spans are still drawn, but tapping them does nothing.
        if (builder.linksClickable) tv_dialog_message.movementMethod = LinkMovementMethod.getInstance()
        tv_dialog_negative.text = builder.negativeText
        // Without a listener, a tap does nothing and the dialog stays open.
        tv_dialog_negative.setOnClickListener { builder.negativeListener?.onClick(this, DialogInterface.BUTTON_NEGATIVE) }
        tv_dialog_positive.text = builder.positiveText
        tv_dialog_positive.setOnClickListener { builder.positiveListener?.onClick(this, DialogInterface.BUTTON_POSITIVE) }
    }

    private fun message(): SpannableString {
        val text = SpannableString(MESSAGE)
        link(text, "《用户协议》", "用户协议", "https://api.app-host.example/h5/agreement/1")
        link(text, "《隐私政策》", "隐私保护政策", "https://api.app-host.example/h5/agreement/2")
        return text
    }

    private fun link(text: SpannableString, words: String, title: String, url: String) {
        // indexOf finds where the words first occur in MESSAGE, and the span covers them with
        // their brackets, six characters for 《用户协议》. Words missing from MESSAGE would give -1, and
        // setSpan would throw.
        val start = MESSAGE.indexOf(words)
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The page title can differ from the linked words: 《隐私政策》 opens a page titled
                // 隐私保护政策.
                context.startActivity(
                    Intent(context, WebViewActivity::class.java)
                        .putExtra("title", title).putExtra("tag", "welcome").putExtra("url", url)
                )
            }
        }, start, start + words.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // Defaults: empty title and button texts, no listeners, links not clickable, and a width of
    // 0.8 of the screen.
    class Builder(private val context: Context) {
        internal var title = ""
        internal var linksClickable = false
        internal var negativeText = ""
        internal var negativeListener: DialogInterface.OnClickListener? = null
        internal var positiveText = ""
        internal var positiveListener: DialogInterface.OnClickListener? = null
        internal var widthFraction = 0.8f

        fun setTitle(title: String) = apply { this.title = title }

        /** Makes the links in the message open their pages when tapped. */
        fun setMessageMovementMethod(clickable: Boolean) = apply { linksClickable = clickable }

        fun setNegativeButton(text: String, listener: DialogInterface.OnClickListener) = apply {
            negativeText = text
            negativeListener = listener
        }

        fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener) = apply {
            positiveText = text
            positiveListener = listener
        }

        /** The dialog's width as a fraction of the screen's. */
        fun setWidth(fraction: Float) = apply { widthFraction = fraction }

        fun create() = TyDialog(context, this)
    }

    companion object {
        private const val MESSAGE = "欢迎使用！我们非常重视您的个人信息和隐私保护。请您在使用前仔细阅读《用户协议》与《隐私政策》，" +
            "点击“同意”即表示您已阅读并同意全部条款。"
    }
}
