/*
 * Shows a web page in a WebView: either a plain page opened with the tag "welcome", or a payment
 * page that also receives a Pay.Data extra. For payments, every onResume posts an order query with
 * the order's pay type and order number. The reply travels through a main-looper handler that
 * parses it with Gson. When the order reports pay_status 1, the screen shows a success toast,
 * sends EVENT_VIP on LiveDataBus and closes.
 */
package com.ty.qingsong.ui.activity

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager

import com.google.gson.Gson
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.base.BaseActivity
import com.ty.qingsong.entity.Pay
import com.ty.qingsong.entity.Payment
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.sign
import com.ty.qingsong.livedatabus.LiveDataBus
import com.ty.qingsong.livedatabus.event.EVENT_VIP
import com.ty.qingsong.util.showToast
import com.ty.qingsong.util.getReferer
import com.ty.qingsong.util.webview.OnWebViewLoad
import com.ty.qingsong.util.webview.RxWebViewTool
import kotlinx.android.synthetic.main.activity_web_view.*

class WebViewActivity : BaseActivity(){

    private var title:String = ""
    private var url:String = ""
    private var type:Int = 1
    private var webPath:String = ""
    private var tag:String = ""
    private var payData: Pay.Data? = null
    private var mBackPressed: Long = 0

    // Message.what codes passed from the order-query callbacks to the handler.
    private val SUCCESS = 0
    private val FAILURE = 1

    // Runs on the main looper, so the toasts, the bus event and finish() happen on the main
    // thread; the reply arrives unconverted in msg.obj.
    private val handler = @SuppressLint("HandlerLeak")
    object: Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                SUCCESS -> {
                    try {
                        val data = msg.obj
                        Log.d(TAG, "onSuccess: data = $data")
                        // An empty query reply closes the payment screen after a toast.
                        if (data == null || data == "") {
                            showToast("未获取到数据")
                            finish()
                            return
                        }
                        val bean: Payment.PaymentBean? = Gson().fromJson(data.toString(), Payment.PaymentBean::class.java)
                        // Both code 200 and a non-null data object are needed; any other
                        // pay_status leaves the screen open for the next resume to query again.
                        if (bean?.code == 200 && bean.data != null) {
                            if(bean.data.pay_status == 1) {
                                showToast("支付成功")
                                // Notifies EVENT_VIP listeners with "vip" before closing.
                                LiveDataBus.send(EVENT_VIP, "vip")
                                finish()
                            }

                        }
                    } catch (e: Exception) {
                        // Parse errors are only logged, so the user sees nothing and the page
                        // stays open.
                        Log.d(TAG, "handleMessage: Exception = $e")
                    }
                }
                FAILURE -> {
                    showToast("数据获取失败")
                }
            }
        }
    }

    private fun getIntentAr() {
        // A missing "url" extra becomes "", so initView() sets up no WebView.
        webPath = intent.getStringExtra("url") ?: ""
        title = java.lang.String.valueOf(intent.getStringExtra("title"))
        tag = java.lang.String.valueOf(intent.getStringExtra("tag"))
        // Any tag other than "welcome", including the text "null" from a missing extra, is treated
        // as a payment and reads payData.
        if(TextUtils.equals("welcome", tag)) {
            tv_title.text = title
        } else {
            payData = intent.getSerializableExtra("payData") as Pay.Data
            tv_title.text = "支付"
        }
    }

    override fun initView() {
        // ADJUST_PAN shifts the window for the keyboard instead of resizing the page.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        getIntentAr()
        linear_back.setOnClickListener {
            finish()
        }
        // A 0 to 100 range, so the values passed to onProgressChanged map straight onto the bar.
        pb_web_base.max = 100
        if (webPath == "") return
        // The loading callbacks only drive the progress bar: shown when a page starts, filled as
        // progress arrives, hidden when the page finishes.
        RxWebViewTool.initWebView(this, web_base, object : OnWebViewLoad {
            override fun shouldOverrideUrlLoading() {
            }
            override fun onPageStarted() {
                pb_web_base.visibility = View.VISIBLE
            }

            override fun onProgressChanged(newProgress: Int) {
                pb_web_base.progress = newProgress

            }

            override fun onPageFinished() {
                pb_web_base.visibility = View.GONE
            }

            override fun onReceivedTitle(title: String) {

            }
        })
        // The two-argument loadUrl sends the map from getReferer() as extra request headers.
        web_base.loadUrl(webPath, getReferer())
    }

    override fun getLayoutResId() = R.layout.activity_web_view

    override fun onResume() {
        super.onResume()
        // Queries on every resume, including the first, so returning to this screen rechecks
        // whether the order has been paid.
        if (!TextUtils.equals("welcome", tag))
            order()
    }

    private fun order() {
        val mapChild:MutableMap<String, Any> = httpBodyMap()
        // Values are sent as text; if payData is null they become "null".
        mapChild["pay_type"] = payData?.pay_type.toString()
        mapChild["order_no"] = payData?.order_no.toString()
        mapChild["sign"] = mapChild.sign()
        Log.d(TAG, "getVipPriceInfo: map = $mapChild")
        OkhttpHelper.post(
            mapChild,
            "https://api.app.example/api/v1/user/payOrderQuery",
            MyApp.loginToken,
            object : IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(
                        TAG,
                        "onSuccess:Pay_Order_Query data = " + data + " "
                    )
                    val message: Message = Message()
                    message.obj = data
                    message.what = SUCCESS
                    handler.sendMessage(message)
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    // A failure shows a toast but leaves the screen open.
                    handler.sendEmptyMessage(FAILURE)
                }

            })
    }
}
