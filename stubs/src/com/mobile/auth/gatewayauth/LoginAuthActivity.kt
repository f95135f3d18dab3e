// Stand-in for the phone-number-auth SDK: the one-key login page. It holds the app's registered
// layout, and over it the masked number, the login button and the privacy checkbox, placed at the
// offsets the app configures.
package com.mobile.auth.gatewayauth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

class LoginAuthActivity : Activity() {
    private lateinit var helper: PhoneNumberAuthHelper
    private lateinit var checkBox: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        helper = PhoneNumberAuthHelper.current ?: return finish()
        PhoneNumberAuthHelper.page = this
        val config = helper.uiConfig
        val root = FrameLayout(this).apply { setBackgroundColor(0xFFFFFFFF.toInt()) }
        helper.xmlConfig?.let { xml ->
            val custom = LayoutInflater.from(this).inflate(xml.layoutId, root, false)
            root.addView(custom)
            xml.delegate?.onViewCreated(custom)
        }
        val density = resources.displayMetrics.density
        fun dp(value: Any?, default: Int) = (((value as? Int) ?: default) * density).toInt()

        root.addView(TextView(this).apply {
            // The number is the device's own line number, masked in place, so 13812345678 shows as
            // 138****5678, whereas the SDK shows the masked number the carrier returns; the text
            // size is fixed, ignoring setNumberSizeDp.
            text = helper.number.replaceRange(3, 7, "****")
            textSize = 25f
            setTextColor(config.numberColor)
            gravity = Gravity.CENTER_HORIZONTAL
        }, FrameLayout.LayoutParams(-1, -2).apply { topMargin = dp(config.options["numFieldOffsetY"], 229) })

        root.addView(Button(this).apply {
            text = config.logBtnText
            setTextColor(config.logBtnTextColor)
            // The button colour is fixed, and the path set with setLogBtnBackgroundPath is not
            // used, whereas the SDK draws the button from that background.
            setBackgroundColor(0xFF49DADB.toInt())
            setOnClickListener { login() }
        }, FrameLayout.LayoutParams(dp(config.options["logBtnWidth"], 315), dp(config.options["logBtnHeight"], 40)).apply {
            topMargin = dp(config.options["logBtnOffsetY"], 309)
            gravity = Gravity.CENTER_HORIZONTAL
        })

        val privacy = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        checkBox = CheckBox(this).apply {
            isChecked = config.privacyState
            if (config.checkedImg != null && config.uncheckedImg != null) {
                buttonDrawable = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_checked), config.checkedImg)
                    addState(intArrayOf(), config.uncheckedImg)
                }
            }
            visibility = if (config.checkboxHidden) View.GONE else View.VISIBLE
            setOnCheckedChangeListener { _, checked -> report(ResultCode.CODE_ERROR_USER_CHECKBOX, checked) }
        }
        privacy.addView(checkBox)
        privacy.addView(TextView(this).apply {
            text = privacyText(config)
            movementMethod = LinkMovementMethod.getInstance()
        })
        root.addView(privacy, FrameLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(null, 16)
        })
        setContentView(root)
    }

    /**
     * The text holds only the prefix and the app's own agreements; the carrier's agreement and the
     * vendor prefix and suffix are left out, unlike the SDK, which always lists the carrier's
     * terms.
     */
    private fun privacyText(config: AuthUIConfig): CharSequence {
        val text = SpannableStringBuilder("同意")
        text.setSpan(ForegroundColorSpan(config.privacyColors.first), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        listOfNotNull(config.privacyOne, config.privacyTwo).forEach { (name, url) ->
            val start = text.length
            text.append(name)
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(ForegroundColorSpan(config.privacyColors.second), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    private fun report(code: String, checked: Boolean) {
        helper.uiClickListener?.onClick(code, this, JSONObject().put("isChecked", checked).toString())
    }

    private fun login() {
        report(ResultCode.CODE_ERROR_USER_LOGIN_BTN, checkBox.isChecked)
        if (checkBox.isChecked) {
            helper.giveToken()
        } else if (!helper.uiConfig.logBtnToastHidden) {
            Toast.makeText(this, "请同意服务条款", Toast.LENGTH_SHORT).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        helper.fail(ResultCode.CODE_ERROR_USER_CANCEL, "用户取消登录")
        helper.quitLoginPage()
    }

    override fun onDestroy() {
        if (PhoneNumberAuthHelper.page === this) PhoneNumberAuthHelper.page = null
        super.onDestroy()
    }
}
