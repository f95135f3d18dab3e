// Stand-in for the phone-number-auth SDK (com.mobile.auth.gatewayauth), a sign-in service that
// cannot be had here: it shows the login page that the app registers and answers the token
// listener, reading the device's number from TelephonyManager. Only the members the app calls.
package com.mobile.auth.gatewayauth

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Base64
import org.json.JSONObject
import java.util.UUID

class PhoneNumberAuthHelper private constructor(
    private val context: Context,
    internal val tokenListener: TokenResultListener
) {
    internal var xmlConfig: AuthRegisterXmlConfig? = null
    internal var uiConfig: AuthUIConfig = AuthUIConfig.Builder().create()
    internal var uiClickListener: AuthUIControlClickListener? = null
    internal var number: String = ""
    private var sdkInfo: String? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setAuthSDKInfo(info: String) {
        sdkInfo = info
    }

    fun addAuthRegisterXmlConfig(config: AuthRegisterXmlConfig) {
        xmlConfig = config
    }

    fun removeAuthRegisterXmlConfig() {
        xmlConfig = null
    }

    fun removeAuthRegisterViewConfig() {}

    fun setAuthUIConfig(config: AuthUIConfig) {
        uiConfig = config
    }

    fun setUIClickListener(listener: AuthUIControlClickListener) {
        uiClickListener = listener
    }

    /**
     * Shows the login page for the device's number; the login button then gives the token. Fails
     * at once when the SDK has no key or the device has no number.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getLoginToken(context: Context, timeout: Int) {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        number = runCatching { telephony.line1Number }.getOrNull().orEmpty().removePrefix("+86")
        when {
            sdkInfo.isNullOrEmpty() -> fail(ResultCode.CODE_ERROR_ANALYZE_SDK_INFO, "SDK密钥错误")
            number.isEmpty() -> fail(ResultCode.CODE_ERROR_NO_SIM_FAIL, "未检测到SIM卡或号码")
            else -> {
                current = this
                context.startActivity(Intent(context, LoginAuthActivity::class.java).apply {
                    if (context !is android.app.Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
                answer(true, ResultCode.CODE_START_AUTHPAGE_SUCCESS, "唤起授权页成功", "")
            }
        }
    }

    fun quitLoginPage() {
        page?.finish()
        page = null
        if (current === this) current = null
    }

    internal fun fail(code: String, msg: String) = answer(false, code, msg, "")

    /** The token for the number shown: the number it stands for, read by the backend, and a nonce. */
    internal fun giveToken() {
        val encoded = Base64.encodeToString(number.toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE)
        answer(true, ResultCode.CODE_SUCCESS, "获取token成功", "$encoded.${UUID.randomUUID()}")
    }

    private fun answer(success: Boolean, code: String, msg: String, token: String) {
        val ret = JSONObject().put("code", code).put("msg", msg).put("token", token)
            .put("requestId", UUID.randomUUID().toString()).put("requestCode", 0)
            .put("vendorName", "stand-in").put("carrierFailedResultData", "").toString()
        handler.post { if (success) tokenListener.onTokenSuccess(ret) else tokenListener.onTokenFailed(ret) }
    }

    companion object {
        internal var current: PhoneNumberAuthHelper? = null
        internal var page: LoginAuthActivity? = null

        fun getInstance(context: Context, listener: TokenResultListener) =
            PhoneNumberAuthHelper(context.applicationContext, listener)
    }
}

interface TokenResultListener {
    fun onTokenSuccess(ret: String)
    fun onTokenFailed(ret: String)
}

fun interface AuthUIControlClickListener {
    fun onClick(code: String, context: Context, jsonString: String)
}

object ResultCode {
    const val CODE_SUCCESS = "600000"
    const val CODE_START_AUTHPAGE_SUCCESS = "600001"
    const val CODE_ERROR_NO_SIM_FAIL = "600007"
    const val CODE_ERROR_ANALYZE_SDK_INFO = "600017"
    const val CODE_ERROR_USER_CANCEL = "700000"
    const val CODE_ERROR_USER_LOGIN_BTN = "700002"
    const val CODE_ERROR_USER_CHECKBOX = "700003"
}
