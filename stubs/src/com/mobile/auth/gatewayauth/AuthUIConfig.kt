// Stand-in for the phone-number-auth SDK: the look of the login page. The page reads the login
// button's text, colour, size and offset, the number's colour and offset, the privacy state, the
// checkbox images and the two agreements; the other settings are kept in options unused.
package com.mobile.auth.gatewayauth

import android.graphics.drawable.Drawable

class AuthUIConfig private constructor(builder: Builder) {
    val privacyState = builder.privacyState
    val checkboxHidden = builder.checkboxHidden
    val logBtnToastHidden = builder.logBtnToastHidden
    val checkedImg = builder.checkedImg
    val uncheckedImg = builder.uncheckedImg
    val logBtnText = builder.logBtnText
    val logBtnTextColor = builder.logBtnTextColor
    val numberColor = builder.numberColor
    val privacyOne = builder.privacyOne
    val privacyTwo = builder.privacyTwo
    val privacyColors = builder.privacyColors
    val options = builder.options

    class Builder {
        internal var privacyState = false
        internal var checkboxHidden = false
        internal var logBtnToastHidden = false
        internal var checkedImg: Drawable? = null
        internal var uncheckedImg: Drawable? = null
        internal var logBtnText = "本机号码一键登录"
        internal var logBtnTextColor = 0xFFFFFFFF.toInt()
        internal var numberColor = 0xFF000000.toInt()
        internal var privacyOne: Pair<String, String>? = null
        internal var privacyTwo: Pair<String, String>? = null
        internal var privacyColors = 0xFF999999.toInt() to 0xFF05C4C6.toInt()
        internal val options = mutableMapOf<String, Any>()

        /**
         * Of the named options, only numFieldOffsetY, logBtnWidth, logBtnHeight and logBtnOffsetY
         * reach the page, each as a dp count and only when the value is an Int; the SDK applies
         * every setting here to its page.
         */
        private fun option(name: String, value: Any) = apply { options[name] = value }

        fun setScreenOrientation(value: Int) = option("screenOrientation", value)
        fun setNavHidden(value: Boolean) = option("navHidden", value)
        fun setLogoHidden(value: Boolean) = option("logoHidden", value)
        fun setSloganHidden(value: Boolean) = option("sloganHidden", value)
        fun setSwitchAccHidden(value: Boolean) = option("switchAccHidden", value)
        fun setAuthPageActIn(enter: String, exit: String) = option("actIn", "$enter/$exit")
        fun setAuthPageActOut(enter: String, exit: String) = option("actOut", "$enter/$exit")
        fun setPrivacyState(value: Boolean) = apply { privacyState = value }
        fun setCheckboxHidden(value: Boolean) = apply { checkboxHidden = value }
        fun setLogBtnToastHidden(value: Boolean) = apply { logBtnToastHidden = value }
        fun setUncheckedImgDrawable(value: Drawable) = apply { uncheckedImg = value }
        fun setCheckedImgDrawable(value: Drawable) = apply { checkedImg = value }
        fun setLightColor(value: Boolean) = option("lightColor", value)
        fun setStatusBarUIFlag(value: Int) = option("statusBarUIFlag", value)
        fun setWebNavTextSizeDp(value: Int) = option("webNavTextSize", value)
        fun setNumberSizeDp(value: Int) = option("numberSize", value)
        fun setNumberColor(value: Int) = apply { numberColor = value }
        fun setNumFieldOffsetY(value: Int) = option("numFieldOffsetY", value)
        fun setNumberLayoutGravity(value: Int) = option("numberGravity", value)
        fun setLogBtnText(value: String) = apply { logBtnText = value }
        fun setLogBtnTextColor(value: Int) = apply { logBtnTextColor = value }
        fun setLogBtnTextSizeDp(value: Int) = option("logBtnTextSize", value)
        fun setLogBtnBackgroundPath(value: String) = option("logBtnBackground", value)
        fun setLogBtnWidth(value: Int) = option("logBtnWidth", value)
        fun setLogBtnHeight(value: Int) = option("logBtnHeight", value)
        fun setLogBtnOffsetY(value: Int) = option("logBtnOffsetY", value)
        fun setLogBtnLayoutGravity(value: Int) = option("logBtnGravity", value)
        fun setAppPrivacyOne(name: String, url: String) = apply { privacyOne = name to url }
        fun setAppPrivacyTwo(name: String, url: String) = apply { privacyTwo = name to url }
        fun setAppPrivacyColor(base: Int, link: Int) = apply { privacyColors = base to link }
        fun setPrivacyTextSizeDp(value: Int) = option("privacyTextSize", value)
        fun setVendorPrivacyPrefix(value: String) = option("vendorPrefix", value)
        fun setVendorPrivacySuffix(value: String) = option("vendorSuffix", value)
        fun create() = AuthUIConfig(this)
    }
}
