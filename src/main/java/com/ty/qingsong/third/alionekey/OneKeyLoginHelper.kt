package com.ty.qingsong.third.alionekey

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.ResultCode
import com.mobile.auth.gatewayauth.TokenResultListener
import com.ty.qingsong.MyApp
import com.ty.qingsong.entity.Token
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.sign
import com.ty.qingsong.livedatabus.LiveDataBus
import com.ty.qingsong.livedatabus.event.EVENT_MINEFRAGMENT
import com.ty.qingsong.third.umeng.UmengHelper
import com.ty.qingsong.ui.activity.LoginVerifyCodeActivity
import com.ty.qingsong.util.setLoginToken
import com.ty.qingsong.util.showToast

/**
 * The login flow around the phone-number-auth SDK: shows the one-key login page, exchanges the
 * SDK's token for the app's login token and stores it. Where the SDK gives no token, the user logs
 * in with an SMS code instead.
 */
object OneKeyLoginHelper {
    private const val TAG = "OneKeyLoginHelper"
    private const val AUTH_SECRET = "YOUR_ONE_KEY_AUTH_SECRET"

    private val executorManager = ExecutorManager()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var authHelper: PhoneNumberAuthHelper? = null

    fun oneKeyLogin(activity: Activity) {
        lateinit var helper: PhoneNumberAuthHelper
        helper = PhoneNumberAuthHelper.getInstance(activity, object : TokenResultListener {
            override fun onTokenSuccess(ret: String) {
                val bean = Gson().fromJson(ret, OneKeyBean::class.java)
                Log.d(TAG, "onTokenSuccess: code = ${bean.code}")
                // The page showing reports success too, without a token.
                if (bean.code == ResultCode.CODE_SUCCESS) {
                    executorManager.run(Runnable { exchangeToken(bean.token) })
                }
            }

            override fun onTokenFailed(ret: String) {
                val bean = Gson().fromJson(ret, OneKeyBean::class.java)
                Log.d(TAG, "onTokenFailed: code = ${bean.code} msg = ${bean.msg}")
                helper.quitLoginPage()
                if (bean.code != ResultCode.CODE_ERROR_USER_CANCEL) {
                    activity.startActivity(Intent(activity, LoginVerifyCodeActivity::class.java))
                }
            }
        })
        authHelper = helper
        helper.setAuthSDKInfo(AUTH_SECRET)
        CustomXmlConfig(activity, helper).configAuthPage()
        helper.getLoginToken(activity, 5000)
    }

    private fun exchangeToken(accessToken: String) {
        val map = httpBodyMap()
        map["access_token"] = accessToken
        map["sign"] = sign(map)
        login(map, "https://api.example/api/v1/auth/oneKeyLogin") {}
    }

    /**
     * Posts a login request; a login token in the answer is stored where the app reads it, the
     * login page closes and [onLogin] runs on the main thread. Otherwise the server's message shows.
     */
    fun login(param: Map<String, Any>, url: String, onLogin: () -> Unit) {
        OkhttpHelper.post(param, url, MyApp.loginToken, object : IHttpCallback {
            override fun onSuccess(data: Any?) {
                val bean = try {
                    Gson().fromJson(data as String, Token.TokenBean::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, "login: Exception = $e")
                    null
                }
                mainHandler.post {
                    if (bean?.code == 200 && bean.data != null) {
                        setLoginToken(bean.data.token)
                        MyApp.loginToken = bean.data.token
                        MyApp.isLogin = true
                        UmengHelper.login()
                        authHelper?.quitLoginPage()
                        showToast("登录成功")
                        // The "Mine" tab reloads the user.
                        LiveDataBus.send(EVENT_MINEFRAGMENT, "modify")
                        onLogin()
                    } else {
                        showToast(bean?.msg ?: "登录失败")
                    }
                }
            }

            override fun onFailed(error: Any?) {
                Log.d(TAG, "login: error = $error")
                showToast("数据请求失败")
            }
        })
    }
}
