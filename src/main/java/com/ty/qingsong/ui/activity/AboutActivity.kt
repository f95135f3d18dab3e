/*
 * Shows an about screen filled from a server response. initView binds the click handlers and
 * starts one signed POST. Its callback only packs the result into a Message for a main-looper
 * Handler, which parses the JSON and fills the logo, version, slogan and contact views, so views
 * change on the main thread whichever thread the callback runs on. Copy buttons put the shown text
 * on the clipboard, and the two agreement links open WebViewActivity with a title, a tag and a
 * URL.
 */
package com.ty.qingsong.ui.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.base.BaseActivity
import com.ty.qingsong.entity.About
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.sign
import com.ty.qingsong.util.copyStrToSysClip
import com.ty.qingsong.util.showToast

class AboutActivity : BaseActivity(), View.OnClickListener {
    /**
     * Message what codes: 0 marks a response body to parse and 1 a failed request; the handler
     * below branches on them.
     */
    private var LOAD_SUCCESS = 0
    private val LOAD_FAILURE = 1

    /**
     * Bound to the main looper so handleMessage runs on the UI thread even though messages are
     * sent from the HTTP callback.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == LOAD_SUCCESS) {
                try {
                    // A null or empty body shows a toast and stops before any parsing.
                    if (msg.obj == null || msg.obj == "") {
                        showToast("当前没有数据")
                        return
                    }
                    // A body starting with <html> is treated as an error page rather than JSON, so
                    // Gson is never given it.
                    if (msg.obj.toString().startsWith("<html>")) {
                        showToast("获取失败，请稍后重试")
                        return
                    }
                    // The cast assumes the body is a String; any other type or malformed JSON
                    // throws and reaches the catch below, which logs and toasts the exception
                    // text.
                    val bean =
                        Gson().fromJson( msg.obj as String,About.AboutBean::class.java)
                    // Views are filled only when code is 200 and both data and contact are
                    // non-null; in every other case they keep their layout text and no message is
                    // shown.
                    if (bean.code == 200) {
                        val data = bean.data
                        if (data != null) {
                            val contact = data.contact
                            if (contact != null) {
                                Glide.with(this@AboutActivity).load(contact.icon_url)
                                    .into(findViewById<ImageView>(R.id.img_logo))
                                val versionTv = findViewById<TextView>(R.id.tv_version)
                                // Title and version are joined with no separator, e.g. title "App"
                                // and version "1.0" show "App1.0".
                                versionTv.text = contact.title + contact.version
                                val explainTv = findViewById<TextView>(R.id.tv_explain)
                                explainTv.text = contact.slogan
                                val phoneTv = findViewById<TextView>(R.id.tv_phone)
                                // tv_phone is filled from the qq field, and the copy-phone button
                                // copies whatever this view shows.
                                phoneTv.text = contact.qq
                                val contactNumberTv =
                                    findViewById<TextView>(R.id.tv_contact_number)
                                contactNumberTv.text = contact.contact_number
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "handleMessage: LOAD_SUCCESS Exception = $e")
                    showToast(e.toString())
                }
            } else if (msg.what == LOAD_FAILURE) {
                showToast("数据请求失败")
            }
        }
    }

    /**
     * Listeners are set before the request starts, so until the response arrives the copy buttons
     * copy the layout's initial text.
     */
    override fun initView() {
        val titleTv = findViewById<TextView>(R.id.tv_title)
        titleTv.text = "关于我们"
        findViewById<RelativeLayout>(R.id.linear_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_copy_contact_number).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_copy_phone).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_serve).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_privacy).setOnClickListener(this)
        getAboutData()
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.linear_back->finish()
            //复制联系人电话
            R.id.tv_copy_contact_number->{
                // copyStrToSysClip returns a Boolean that picks the toast; the text is read from
                // the view at click time.
                if (copyStrToSysClip(findViewById<TextView>(R.id.tv_contact_number).text.toString())) {
                    showToast("复制成功")
                } else {
                    showToast("复制失败")
                }
            }
            //复制联系方式
            R.id.tv_copy_phone->{
                if (copyStrToSysClip(findViewById<TextView>(R.id.tv_phone).text.toString())) {
                    showToast("复制成功")
                } else {
                    showToast("复制失败")
                }
            }
            //服务协议
            R.id.tv_serve->{
                // This branch and the privacy branch differ only in the title and the URL; both
                // pass the same tag.
                val toServe = Intent(this, WebViewActivity::class.java)
                toServe.putExtra("title", "用户协议")
                toServe.putExtra("tag", "welcome")
                toServe.putExtra(
                    "url",
                    "https://api.app-host.example/h5/agreement/1"
                )
                startActivity(toServe)
            }
            //隐私政策
            R.id.tv_privacy->{
                val toServe = Intent(this, WebViewActivity::class.java)
                toServe.putExtra("title", "隐私保护政策")
                toServe.putExtra("tag", "welcome")
                toServe.putExtra(
                    "url",
                    "https://api.app-host.example/h5/agreement/2"
                )
                startActivity(toServe)
            }
        }
    }

    private fun getAboutData() {
        val param = httpBodyMap()
        // sign() is evaluated on the map before the "sign" entry is assigned into it.
        param["sign"] = param.sign()
        Log.d(TAG, "getUserInfo: param = $param")
        // Sends the parameters with MyApp.loginToken; both outcomes are forwarded to handler
        // instead of being handled here.
        OkhttpHelper.post(
            param,
            "https://api.app-host.example/api/v1/whole/baseInfo",
            MyApp.loginToken,
            object : IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess:About_Info data = $data")
                    // The raw body goes unchanged into msg.obj; parsing happens later in
                    // handleMessage.
                    val msg = Message()
                    msg.obj = data
                    msg.what = LOAD_SUCCESS
                    handler.sendMessage(msg)
                }
                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    // The UI receives no detail of the failure; the error is only logged.
                    handler.sendEmptyMessage(LOAD_FAILURE)
                }
            })
    }

    override fun getLayoutResId() = R.layout.activity_about
}
