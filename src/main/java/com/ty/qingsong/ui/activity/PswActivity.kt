/*
 * Lets the user reset a forgotten login password or set a new one, using a phone number, an SMS
 * code and the password typed twice. Tapping the code link checks the number, locks the link for a
 * 60-second countdown and posts a send-SMS request. The confirm button validates the form and
 * posts to the forget-password or change-password endpoint, chosen by the "come" extra that
 * initView reads. Both network callbacks only wrap the response in a Message for the main-looper
 * handler, which parses the JSON with Gson and shows toasts. A successful change closes the
 * screen.
 */
package com.ty.qingsong.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.google.gson.Gson
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.base.BaseActivity
import com.ty.qingsong.entity.ModifyPsw
import com.ty.qingsong.entity.VerifyCode
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.sign
import com.ty.qingsong.util.checkPhoneNum
import com.ty.qingsong.util.showToast
import com.ty.qingsong.util.encrypt.md5
import kotlinx.android.synthetic.main.activity_psw.*

class PswActivity : BaseActivity(), View.OnClickListener {

    // Shown in the header; getIntentAr always overwrites it with one of two fixed titles chosen
    // from come.
    private var title:String = ""
    private var come:String = ""
    // True only when the "come" extra is exactly "forget"; modifyPsw uses it to pick the endpoint.
    private var isForgetPsw:Boolean = false

    // Message.what codes shared by the request callbacks and the handler; both requests send
    // LOGIN_FAILURE when they fail, not only a login.
    private val MODIFY_CODE = 1
    private val VERIFY_CODE = 0
    private val LOGIN_FAILURE = 11

    // Runs handleMessage on the main looper, so the toasts, focus change and finish() here happen
    // on the main thread whatever thread the OkhttpHelper callbacks use; the response text arrives
    // in the message bundle under "data".
    private val handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                VERIFY_CODE -> try {
                    // Moves focus to the code field as soon as any send-SMS reply arrives, before
                    // the reply is checked.
                    edit_code.requestFocus()
                    val data: Any? = msg.data["data"]
                    Log.d(TAG, "onSuccess: data = $data")
                    // An empty reply is dropped without a toast.
                    if (data == null || data == "") {
                        return
                    }
                    // A reply starting with "<html>" is a page rather than JSON, so it is reported
                    // as a server error instead of reaching Gson.
                    if (data.toString().startsWith("<html>")) {
                        showToast("服务器出错")
                        return
                    }
                    val bean: VerifyCode.VerifyCodeBean =
                        Gson().fromJson(data.toString(), VerifyCode.VerifyCodeBean::class.java)
                    // Only code 200 counts as sent; the countdown keeps running either way, so a
                    // failed send still locks the link until the timer ends.
                    if (bean.code == 200) {
                        showToast("发送成功")
                    } else {
                        showToast("验证码获取失败，请稍后重试")
                    }
                } catch (e: Exception) {
                    // Any parse or field error lands here and is shown as a server error.
                    Log.e(TAG, "handleMessage: Exception =$e")
                    showToast("服务器出错")
                }
                MODIFY_CODE -> try {
                    val data: Any? = msg.data["data"]
                    Log.d(TAG, "onSuccess: data = $data")
                    if (data == null || data == "") {
                        return
                    }
                    if (data.toString().startsWith("<html>")) {
                        showToast("服务器出错")
                        return
                    }
                    val bean: ModifyPsw.ModifyPswBean =
                        Gson().fromJson(data.toString(), ModifyPsw.ModifyPswBean::class.java)
                    // On 200 the screen closes; otherwise the server's own msg text is shown.
                    if (bean.code == 200) {
                        showToast("修改成功")
                        finish()
                    } else {
                        showToast(bean.msg)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "handleMessage: Exception =$e")
                    showToast("服务器出错")
                }
                LOGIN_FAILURE -> {
                    showToast("数据请求失败")
                }
            }
        }
    }

    // A missing extra gives null, and String.valueOf turns it into the text "null", so these fields
    // are never null.
    private fun getIntentAr() {
        title = java.lang.String.valueOf(intent.getStringExtra("title"))
        come = java.lang.String.valueOf(intent.getStringExtra("come"))
        isForgetPsw = TextUtils.equals("forget", come)
        // For example, come = "forget" gives 忘记密码, while any other value, including the text
        // "null" from a missing extra, gives 设置登录密码.
        title = if(TextUtils.equals("forget", come)) {
            "忘记密码"
        } else {
            "设置登录密码"
        }
        tv_title.text = title
    }

    override fun initView() {
        linear_back.setOnClickListener(this)
        tv_verification_code.setOnClickListener(this)
        btn_sure.setOnClickListener(this)

        // Runs after the listeners are set and writes tv_title, so the layout must already be in
        // place.
        getIntentAr()
    }

    override fun getLayoutResId() = R.layout.activity_psw

    override fun onDestroy() {
        // A running countdown must not outlive the screen it writes to.
        countDownTimer.cancel()
        super.onDestroy()
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.linear_back -> {
                finish()
            }
            R.id.tv_verification_code -> {
                // The number is validated before the link is touched, so an invalid number leaves
                // it tappable and starts no timer.
                if (!checkPhoneNum(edit_phone_number.text.toString())) {
                    showToast("请输入正确手机号")
                    return
                }
                // Greys the link and disables clicks for the duration; onFinish restores the
                // colour and clickability.
                tv_verification_code.text = "重新发送（60s）"
                tv_verification_code.setTextColor(
                    resources.getColor(
                        R.color.color_999999))
                tv_verification_code.isClickable = false
                // The timer starts before the request, so the lock does not depend on the reply.
                countDownTimer.start()
                getVerifyCode()
            }
            R.id.btn_sure -> {
                commit()
            }
        }
    }

    /**
     * 提交
     */
    private fun commit() {
        // Checks run in this order and stop at the first failure, so only one toast shows; the
        // code is only checked for being non-empty, and the password match is checked last.
        if (edit_phone_number.text.isEmpty()) {
            showToast("请输入手机号")
            return
        }
        if (!checkPhoneNum(edit_phone_number.text.toString())) {
            showToast("请输入正确手机号")
            return
        }
        if (edit_psw.text.isEmpty()) {
            showToast("请输入密码")
            return
        }
        if (edit_code.text.isEmpty()) {
            showToast("请输入验证码")
            return
        }
        // Compares the raw texts before hashing, so "abc" and "abc " differ and are rejected.
        if (!edit_psw.text.toString().equals(edit_verify_psw.text.toString())) {
            showToast("两次密码不一致")
            return
        }
        //请求
        modifyPsw()
    }

    /**
     * 获取验证码
     */
    private fun getVerifyCode () {
        // The request body starts from httpBodyMap() and the fields are added; sign is put last,
        // after every other field is already in the map that sign() is called on.
        val map: MutableMap<String, Any> = httpBodyMap()
        map["mobile"] = edit_phone_number.text.toString()
        // This type value is sent for both the forget and change flows.
        map["type"] = "change_password"
        map["sign"] = map.sign()
        Log.d(TAG, "Login_Mobile_Send_Code: map = $map")
        OkhttpHelper.post(
            map,
            "https://api.app.example/api/v1/whole/sendSms",
            MyApp.loginToken,
            object : IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(
                        TAG,
                        "onSuccess:Login_Mobile_Send_Code data = " + data + " "
                    )
                    // The callback only forwards the reply as text, so a null reply becomes the
                    // text "null".
                    val message: Message = Message()
                    val bundle = Bundle()
                    bundle.putString("data", data.toString())
                    message.data = bundle
                    message.what = VERIFY_CODE
                    handler.sendMessage(message)
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    // A failure carries no detail to the handler, which shows one generic toast.
                    handler.sendEmptyMessage(LOGIN_FAILURE)
                }

            })
    }

    /**
     * 修改密码
     */
    private fun modifyPsw() {
        val map: MutableMap<String, Any> = httpBodyMap()
        map["mobile"] = edit_phone_number.text.toString()
        map["sms_code"] = edit_code.text.toString()
        // Both password fields are sent through md5() rather than as typed.
        map["password"] = edit_psw.text.toString().md5()
        map["confirm_password"] = edit_verify_psw.text.toString().md5()
        map["sign"] = map.sign()
        Log.d(TAG, "Forget_Password: map keys = ${map.keys}")
        // For example, come = "forget" posts to forgetPassword and anything else posts to
        // changePassword; MyApp.loginToken is passed either way.
        val urlStr = if(isForgetPsw) {
            "https://api.app.example/api/v1/auth/forgetPassword"
        } else {
            "https://api.app.example/api/v1/user/changePassword"
        }
        OkhttpHelper.post(
            map,
            urlStr,
            MyApp.loginToken,
            object : IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess: $urlStr data = $data")
                    val message: Message = Message()
                    val bundle = Bundle()
                    bundle.putString("data", data.toString())
                    message.data = bundle
                    message.what = MODIFY_CODE
                    handler.sendMessage(message)
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    handler.sendEmptyMessage(LOGIN_FAILURE)
                }
            })
    }

    // Initialised when the activity is constructed, so it exists before any click; it counts 60 s
    // in 1 s steps.
    private val countDownTimer: CountDownTimer = object : CountDownTimer(60000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Shows whole seconds left from integer division; for example, 58900 ms shows 58s.
            tv_verification_code.text = "重新发送（" + millisUntilFinished / 1000 + "s）"

        }

        override fun onFinish() {
            // Re-enables the link and restores its colour so a new code can be requested.
            tv_verification_code.text = "重新发送"
            tv_verification_code.setTextColor(resources.getColor(R.color.color_05C4C6))
            tv_verification_code.isClickable = true
        }
    }
}
