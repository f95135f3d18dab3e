/*
 * Shows the profile tab, which has a logged-in or logged-out header, the VIP status, and entry
 * points to the profile, collection, VIP, about and logout screens. On startup initData checks
 * MyApp.isLogin and either fetches user info or draws the logged-out look. getUserInfo and
 * loginOut post signed parameters with MyApp.loginToken through OkhttpHelper, and their callbacks
 * hand results as Messages to a main-looper handler, which parses the reply and updates the views
 * or clears the global login state. Login state is shared with the rest of the app through
 * MyApp.isLogin, MyApp.loginToken and MyApp.userData, and an EVENT_MINEFRAGMENT "modify" event
 * makes the page refetch.
 */
package com.ty.qingsong.ui.fragment

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.base.BaseFragment
import com.ty.qingsong.entity.UserInfo
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.sign
import com.ty.qingsong.livedatabus.LiveDataBus
import com.ty.qingsong.livedatabus.event.EVENT_HYPNOSIS
import com.ty.qingsong.livedatabus.event.EVENT_MINEFRAGMENT
import com.ty.qingsong.third.alionekey.OneKeyLoginHelper
import com.ty.qingsong.ui.activity.AboutActivity
import com.ty.qingsong.ui.activity.CollectionActivity
import com.ty.qingsong.ui.activity.MainActivity
import com.ty.qingsong.ui.activity.PersonCenterActivity
import com.ty.qingsong.ui.activity.VipActivity
import com.ty.qingsong.util.setLoginToken
import com.ty.qingsong.util.showToast
import com.ty.qingsong.widget.TipsDialog
import com.umeng.analytics.MobclickAgent

import de.hdodenhof.circleimageview.CircleImageView

/**
 * @Description: 个人中心页面
 */

class MineFragment : BaseFragment(), View.OnClickListener {

    /**
     * Set in onAttach by casting the host context, so attaching this fragment to any other host
     * throws ClassCastException. It is the Activity passed to one-key login.
     */
    private lateinit var mainActivity: MainActivity
    /**
     * These are the what codes the handler switches on. Both network calls report failure with
     * LOAD_FAILURE, so a failed logout shows the same toast as a failed profile load.
     */
    private var LOAD_SUCCESS = 0
    private val LOAD_FAILURE = 1
    private val LOGINOUT_SUCCESS = 20

    companion object {
        fun getInstance(): MineFragment {
            return MineFragment()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast runs before any view exists, so a wrong host fails as soon as the fragment
        // attaches.
        mainActivity = context as MainActivity
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: hasToken = " + !TextUtils.isEmpty(MyApp.loginToken) + " ")
        // Each time this page resumes, it sends "pause" as EVENT_HYPNOSIS.
        LiveDataBus.send(EVENT_HYPNOSIS, "pause")
        Log.d(TAG, "onResume: send to hypnosis pause")
    }

    /**
     * Every click target routes to onClick below. The header row, the VIP button, the collection
     * row, the about row and the logout row all share that one listener.
     */
    override fun initView(view: View) {
        requireView().findViewById<LinearLayout>(R.id.linear_head).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_open_vip).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linear_collection).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linear_about).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linear_login_out).setOnClickListener(this)

        // Only the value "modify" on EVENT_MINEFRAGMENT triggers a refetch; String.valueOf turns
        // null into "null", so a null event never matches.
        LiveDataBus.with(EVENT_MINEFRAGMENT).observeForever(this
        ) {
            Log.d(
                TAG,
                "收到一条普通事件消息 ："+it
            )
            //用户信息变更时重新获取
            if (TextUtils.equals("modify", java.lang.String.valueOf(it))) {
                getUserInfo()
            }
        }
    }

    /**
     * Draws the page from the current login flag. When logged in, the header stays as laid out
     * until the fetch answers through the handler.
     */
    override fun initData() {
        if (MyApp.isLogin){
            getUserInfo()
        }else{
            initNoLoginView()
        }
    }

    /**
     * Tapping the header opens the profile when logged in and starts login otherwise. Collection
     * and VIP check the login flag inside their own helpers, while about and logout open without a
     * check, though the logout row is only visible after initLoginView.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.linear_head -> {
                if(MyApp.isLogin){
                    toPersonCenter()
                }else{
                    toLogin()
                }
            }
            R.id.tv_open_vip ->{
                toVip()
            }
            R.id.linear_collection ->{
                toCollection()
            }
            R.id.linear_about ->{
                toAbout()
            }
            R.id.linear_login_out ->{
                showLoginOutDialog()
            }
        }
    }

    /**
     * Runs on the main looper, so network callbacks delivered on any thread touch views only on
     * the UI thread.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                LOAD_SUCCESS -> {
                    try {
                        val obj = msg.obj
                        // An empty reply gets a "no data" toast and leaves the views as they were.
                        if (obj == null || obj == ""){
                            "当前没有数据".showToast()
                            return
                        }
                        // A body starting with "<html>" is taken as an error page rather than
                        // JSON. It shows a retry toast instead of reaching Gson.
                        if (obj.toString().startsWith("<html>")){
                            "获取失败，请稍后重试".showToast()
                            return
                        }

                        // A msg.obj that is not a String throws ClassCastException here, and it is
                        // caught below together with any Gson parse error.
                        val userBean = Gson().fromJson(
                            obj as String,
                            UserInfo.UserInfoBean::class.java
                        )
                        // Only code 200 changes anything. Any other code leaves the page unchanged
                        // and shows no toast.
                        if (userBean.code == 200){
                            val userData = userBean.data
                            // The parsed data is stored globally before the views are touched, so
                            // MyApp.userData is replaced even when the view update later throws.
                            MyApp.userData = userData
                            userData?.apply {
                                val userInfo: UserInfo.UserInfo = user_info
                                val vipInfo: UserInfo.VipInfo? = vip_info

                                // If the avatar fails to load, Glide falls back to the default
                                // head image.
                                Glide.with(mContext).load(userInfo.avatar).error(R.mipmap.ic_mine_head).into(
                                    requireView().findViewById(R.id.img_mine_head)
                                )
                                requireView().findViewById<TextView>(R.id.tv_name).text = userInfo.nickname

                                initLoginView()
                                // With no vip_info the page shows the "unlock" prompt and hides
                                // the VIP badge. With vip_info it shows the e_time_day expiry and
                                // a renew label, and it makes the badge visible.
                                if (vipInfo == null){
                                    requireView().findViewById<TextView>(R.id.tv_vip_tips).text = "一键解锁所有声音"
                                    requireView().findViewById<TextView>(R.id.tv_open_vip).text = "立即开通"
                                    requireView().findViewById<ImageView>(R.id.img_show_vip_ic).setImageResource(R.mipmap.ic_mine_vip_no)
                                    requireView().findViewById<View>(R.id.img_show_vip_ic).visibility = View.GONE
                                }else{
                                    requireView().findViewById<TextView>(R.id.tv_vip_tips).text = "有效期至${vipInfo.e_time_day}"
                                    requireView().findViewById<TextView>(R.id.tv_open_vip).text = "立即续费"
                                    requireView().findViewById<ImageView>(R.id.img_show_vip_ic).setImageResource(R.mipmap.ic_mine_vip)
                                    requireView().findViewById<View>(R.id.img_show_vip_ic).visibility = View.VISIBLE
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // This also catches IllegalStateException from requireView when a reply
                        // arrives after the view is destroyed. Such failures are only logged.
                        Log.e(TAG, "handleMessage: Exception = " + e )
                    }
                }
                LOAD_FAILURE -> {
                    "数据请求失败".showToast()
                }
                LOGINOUT_SUCCESS ->{
                    // The token is cleared both in memory and in storage through setLoginToken,
                    // and then the cached user data and the login flag are reset. After this the
                    // next initData draws the logged-out page.
                    MyApp.loginToken = ""
                    setLoginToken(token = "")
                    MyApp.userData = null
                    MyApp.isLogin = false

                    // The logged-out look is shown only while the view is still there.
                    if (view != null) initNoLoginView()
                    // This ends the signed-in account profile in Umeng analytics.
                    MobclickAgent.onProfileSignOff()
                }
            }
        }
    }

    /**
     * Only reveals the logout divider, the logout row and the header arrow. The name, avatar and
     * VIP fields are filled by the handler.
     */
    private fun initLoginView(){
        requireView().findViewById<View>(R.id.line2).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.linear_login_out).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.img_head_right_ic).visibility = View.VISIBLE
    }

    /**
     * Resets every profile field to its logged-out default, including the VIP background image,
     * and hides the rows that need a session.
     */
    private fun initNoLoginView(){
        requireView().findViewById<CircleImageView>(R.id.img_mine_head).setImageResource(R.mipmap.ic_mine_head)
        requireView().findViewById<TextView>(R.id.tv_name).text = "未登录/注册"

        requireView().findViewById<View>(R.id.img_show_vip_ic).visibility = View.GONE

        requireView().findViewById<ImageView>(R.id.img_vip_bg).setImageResource(R.mipmap.ic_mine_vip_bg)
        requireView().findViewById<TextView>(R.id.tv_vip_tips).text = "一键解锁所有声音"
        requireView().findViewById<TextView>(R.id.tv_open_vip).text = "立即开通"

        requireView().findViewById<View>(R.id.line2).visibility = View.GONE
        requireView().findViewById<View>(R.id.linear_login_out).visibility = View.GONE
        requireView().findViewById<View>(R.id.img_head_right_ic).visibility = View.GONE
    }

    private fun toPersonCenter(){
        startActivity(Intent(context, PersonCenterActivity::class.java))
    }

    private fun toLogin(){
        // Login goes through the one-key helper with the host Activity. The result comes back to
        // this page only through later events or a fresh initData.
        OneKeyLoginHelper.oneKeyLogin(mainActivity)
    }

    private fun toCollection(){
        if(MyApp.isLogin){
            startActivity(Intent(context, CollectionActivity::class.java))
        }else{
            OneKeyLoginHelper.oneKeyLogin(mainActivity)
        }
    }

    private fun toVip(){
        if(MyApp.isLogin){
            startActivity(Intent(context, VipActivity::class.java))
        }else{
            OneKeyLoginHelper.oneKeyLogin(mainActivity)
        }
    }

    private fun toAbout(){
        startActivity(Intent(context, AboutActivity::class.java))
    }

    /**
     * The logout request is sent only when the user confirms in the dialog. Dismissing it changes
     * nothing.
     */
    private fun showLoginOutDialog() {
        val mDialog = TipsDialog(requireContext(), "确定要退出登录吗？")
        mDialog.showDialog()
        mDialog.setOnClickSureListener(object : TipsDialog.OnClickSureListener {
            override fun sure() {
                loginOut()
            }
        })
    }

    /**
     * 获取用户信息等
     */
    private fun getUserInfo(){
        // Starts from the shared base parameter map. The signature is computed over the map before
        // the "sign" entry is added, so the signature is not part of its own input.
        val params = httpBodyMap()

        val sign = sign(params)
        params["sign"] = sign


        Log.d(TAG, "getUserInfo: param = $params")
        Log.d(TAG, "getUserInfo: hasToken = ${!TextUtils.isEmpty(MyApp.loginToken)}")
        val getUrl = "https://api.sleepapp.example/api/v1/user/info"
        // The token travels as a separate argument rather than inside the signed parameters.
        OkhttpHelper.post(
            params,
            getUrl,
            MyApp.loginToken, object : IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess: data = $data")
                    // The raw response body is forwarded untouched, and all parsing happens in the
                    // handler on the main thread.
                    val msg = Message()
                    msg.obj = data
                    msg.what = LOAD_SUCCESS
                    handler.sendMessage(msg)
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    // A failure sends only the code, so the error detail appears in this log line
                    // but not in the toast.
                    handler.sendEmptyMessage(LOAD_FAILURE)
                }
            }
        )
    }

    /**
     * 退出登录
     */
    private fun loginOut(){
        // Builds and signs its parameters the same way as getUserInfo, then posts to the logout
        // endpoint.
        val params = httpBodyMap()

        val sign = sign(params)
        params["sign"] = sign

        Log.d(TAG, "getUserInfo: param = $params")
        Log.d(TAG, "getUserInfo: hasToken = ${!TextUtils.isEmpty(MyApp.loginToken)}")
        val getUrl = "https://api.sleepapp.example/api/v1/user/out"
        OkhttpHelper.post(
            params,
            getUrl,
            MyApp.loginToken, object : IHttpCallback {
                // Any successful HTTP reply counts as a logout. The handler clears local state
                // without reading the body stored in msg.obj.
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess: data = $data")
                    val msg = Message()
                    msg.obj = data
                    msg.what = LOGINOUT_SUCCESS
                    handler.sendMessage(msg)
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    // On failure the local token and login flag stay as they are, so the user
                    // remains logged in on this device.
                    handler.sendEmptyMessage(LOAD_FAILURE)
                }
            }
        )
    }

}
