/*
 * Sets up the one-key phone-number login page on the given PhoneNumberAuthHelper. It registers a
 * custom XML layout whose buttons lead to verify-code login, WeChat, Weibo or another activity. It
 * listens for UI events to follow the agreement checkbox, and it applies the page's look and the
 * agreement links. The isCheck field is shared state: the UI click listener writes it, and the
 * layout's three guarded buttons read it before acting.
 */
package com.ty.qingsong.third.alionekey

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.ResultCode
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate
import com.ty.qingsong.R
import com.ty.qingsong.third.weibo.WeiboHelper
import com.ty.qingsong.third.weichat.wxLogin
import com.ty.qingsong.ui.activity.LoadingActivity
import com.ty.qingsong.ui.activity.LoginVerifyCodeActivity
import com.ty.qingsong.util.showToast
import org.json.JSONException
import org.json.JSONObject

class CustomXmlConfig(val activity : Activity, val authHelper: PhoneNumberAuthHelper) {

    private val TAG = "CustomXmlConfig"

    private val mContext: Context = activity.applicationContext

    /**
     * Starts false, matching setPrivacyState(false). Only the checkbox event in setUIClickListener
     * changes it, so the three guarded buttons show a toast until the box is ticked.
     */
    private var isCheck : Boolean = false

    private var onQQLoginListener : OnQQLoginListener?= null

    fun setOnQQLoginListener(onQQLoginListener: OnQQLoginListener){
        this.onQQLoginListener = onQQLoginListener
    }
    fun configAuthPage() {
        // Clears earlier custom registrations on the helper before adding the layout below, so
        // calling this method again replaces them rather than adding to them.
        authHelper.removeAuthRegisterViewConfig()
        authHelper.removeAuthRegisterXmlConfig()

        // On API level 26 the page follows the orientation of the activity beneath it; every other
        // level uses sensor portrait.
        val screenOrientation: Int = if (Build.VERSION.SDK_INT == 26) {
            ActivityInfo.SCREEN_ORIENTATION_BEHIND
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        authHelper.addAuthRegisterXmlConfig(
            AuthRegisterXmlConfig.Builder()
                .setLayout(R.layout.layout_ali_one_key, object : AbstractPnsViewDelegate() {
                    // The view may be null and each lookup is null-safe, so a missing view or id
                    // just leaves that control without a listener.
                    override fun onViewCreated(view: View?) {

                        //授权页返回按钮
                        view?.findViewById<RelativeLayout>(R.id.rl_one_key_back)?.setOnClickListener { authHelper.quitLoginPage() }
                        view?.findViewById<TextView>(R.id.tv_ali_onekey_other)?.setOnClickListener {
                            // The verify-code screen's result comes back to activity's
                            // onActivityResult with request code 1.
                            activity.startActivityForResult(
                                Intent(activity, LoginVerifyCodeActivity::class.java),
                                1
                            )
                        }
                        view?.findViewById<LinearLayout>(R.id.linear_wechat)?.setOnClickListener {
                            // Each guarded button reads isCheck when tapped, not when the listener
                            // is set, so ticking the box later enables it without reconfiguring
                            // the page.
                            if (isCheck){
                                wxLogin()
                            }else{
                                showToast("请同意用户协议")
                            }
                        }

                        view?.findViewById<LinearLayout>(R.id.linear_phone)?.setOnClickListener {
                            if (isCheck){
                                activity.startActivity(Intent(activity, LoadingActivity::class.java))
                            }else{
                                showToast("请同意用户协议")
                            }
                        }

                        view?.findViewById<LinearLayout>(R.id.linear_sina)?.setOnClickListener {
                            if (isCheck){
                                WeiboHelper().doWeiboLogin(activity)
                            }else{
                                showToast("请同意用户协议")
                            }
                        }
                    }
                })
                .build()
        )

        // Called for the page's UI events. Only the checkbox event is handled, and obj carries its
        // JSON payload as a string.
        authHelper.setUIClickListener { code, context, obj ->
            val jsonObj: JSONObject? = try {
                // An empty payload gives null and malformed JSON gives an empty object, so only a
                // parsed payload carries isChecked.
                if (!TextUtils.isEmpty(obj)) {
                    JSONObject(obj)
                } else {
                    null
                }
            } catch (e: JSONException) {
                JSONObject()
            }
            if (ResultCode.CODE_ERROR_USER_CHECKBOX == code) {
                Log.e(TAG, "checkbox状态变为 $obj")
                // Mirrors the checkbox state into isCheck; for example, a payload of
                // {"isChecked":true} enables the three guarded buttons.
                isCheck = jsonObj?.opt("isChecked") as Boolean
            }
        }

        // The number field is offset 229 and the 40-high login button 309, leaving 80 between
        // their tops. Both are centred horizontally.
        authHelper.setAuthUIConfig(
            AuthUIConfig.Builder()
                .setScreenOrientation(screenOrientation)
                .setNavHidden(true)
                .setLogoHidden(true)
                .setSloganHidden(true)
                .setSwitchAccHidden(true)
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")
                .setPrivacyState(false)
                .setCheckboxHidden(false)
                .setLogBtnToastHidden(false)
                .setUncheckedImgDrawable(mContext.resources.getDrawable(R.mipmap.ic_vip_select_no))
                .setCheckedImgDrawable(mContext.resources.getDrawable(R.mipmap.ic_vip_selected))
                .setLightColor(true).setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                .setWebNavTextSizeDp(20)
                .setNumberSizeDp(25)
                .setNumberColor(Color.BLACK)
                .setNumFieldOffsetY(229)
                .setNumberLayoutGravity(Gravity.CENTER_HORIZONTAL)
                .setLogBtnText("本机号码一键登录")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnTextSizeDp(15)
                .setLogBtnBackgroundPath("bg_btn_radius_22_49dadb")
                .setLogBtnWidth(315)
                .setLogBtnHeight(40)
                .setLogBtnOffsetY(309)
                .setLogBtnLayoutGravity(Gravity.CENTER_HORIZONTAL)
                .setAppPrivacyOne("《服务协议》", "https://api.example/h5/agreement/1")
                .setAppPrivacyTwo("《隐私保护政策》", "https://api.example/h5/agreement/2")
                .setAppPrivacyColor(Color.parseColor("#CCCCCC"), Color.parseColor("#05C4C6"))
                .setPrivacyTextSizeDp(12).setVendorPrivacyPrefix("《").setVendorPrivacySuffix("》")
                .create()
        )
    }

    /**
     * Callback type stored through setOnQQLoginListener; its single method takes no arguments.
     */
    interface OnQQLoginListener{

        fun sure()
    }
}
