/*
 * Logs in with a phone number and an SMS code. The code button sends the SMS request and locks
 * itself for 60 seconds, and the login button posts the number and code through
 * OneKeyLoginHelper.login. On success the screen sets RESULT_OK and closes, so a caller that
 * started it for a result can tell the login happened.
 */
package com.ty.qingsong.ui.activity

import android.os.CountDownTimer
import android.view.View
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.base.BaseActivity
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.sign
import com.ty.qingsong.third.alionekey.OneKeyLoginHelper
import com.ty.qingsong.util.checkPhoneNum
import com.ty.qingsong.util.showToast
import kotlinx.android.synthetic.main.activity_login_verify_code.*
import org.json.JSONObject

/** Login with a phone number and an SMS code. */
class LoginVerifyCodeActivity : BaseActivity(), View.OnClickListener {

    override fun getLayoutResId() = R.layout.activity_login_verify_code

    override fun initView() {
        tv_title.text = "验证码登录"
        linear_back.setOnClickListener(this)
        tv_verification_code.setOnClickListener(this)
        btn_login.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.linear_back -> finish()
            R.id.tv_verification_code -> {
                if (!checkPhoneNum(edit_phone_number.text.toString())) {
                    showToast("请输入正确手机号")
                    return
                }
                // The button is locked and the countdown started before the request. It therefore
                // stays locked for the full 60 s even when sending fails, and only onFinish
                // unlocks it.
                tv_verification_code.isClickable = false
                countDownTimer.start()
                sendCode()
            }
            R.id.btn_login -> {
                if (!checkPhoneNum(edit_phone_number.text.toString())) {
                    showToast("请输入正确手机号")
                    return
                }
                if (edit_code.text.isEmpty()) {
                    showToast("请输入验证码")
                    return
                }
                val map = httpBodyMap()
                map["mobile"] = edit_phone_number.text.toString()
                map["sms_code"] = edit_code.text.toString()
                map["sign"] = sign(map)
                OneKeyLoginHelper.login(map, "https://api.example/api/v1/auth/mobileLogin") {
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
    }

    private fun sendCode() {
        val map = httpBodyMap()
        map["mobile"] = edit_phone_number.text.toString()
        map["type"] = "login"
        map["sign"] = sign(map)
        OkhttpHelper.post(map, "https://api.example/api/v1/whole/sendSms", MyApp.loginToken, object : IHttpCallback {
            override fun onSuccess(data: Any?) {
                // Any body that is not JSON with an integer code counts as 0, which shows the
                // failure toast. The toast goes through mHandler because this callback runs on
                // OkHttp's thread.
                val code = runCatching { JSONObject(data.toString()).getInt("code") }.getOrDefault(0)
                mHandler.post { showToast(if (code == 200) "发送成功" else "验证码获取失败，请稍后重试") }
            }

            override fun onFailed(error: Any?) {
                showToast("数据请求失败")
            }
        })
    }

    /**
     * Ticks once a second for 60 s. The label shows whole seconds by integer division, so 45800 ms
     * left shows as 45s.
     */
    private val countDownTimer = object : CountDownTimer(60000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            tv_verification_code.text = "重新发送（" + millisUntilFinished / 1000 + "s）"
        }

        override fun onFinish() {
            tv_verification_code.text = "重新发送"
            tv_verification_code.isClickable = true
        }
    }

    override fun onDestroy() {
        // Cancelling keeps ticks from touching this screen's views after it is destroyed.
        countDownTimer.cancel()
        super.onDestroy()
    }
}
