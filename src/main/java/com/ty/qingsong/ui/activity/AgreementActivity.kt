/*
 * Shows the service agreement or the privacy policy in one WebView, switched by a two-button radio
 * group. Each switch stores the chosen URL, calls RxWebViewTool.initWebView again on the same
 * WebView with a listener that shows the progress bar when a page starts, tracks its progress and
 * hides it when the page finishes, and then loads the URL. The service page is loaded first when
 * the screen opens.
 */
package com.ty.qingsong.ui.activity

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout

import com.ty.qingsong.R
import com.ty.qingsong.base.BaseActivity
import com.ty.qingsong.util.webview.OnWebViewLoad
import com.ty.qingsong.util.webview.RxWebViewTool

class AgreementActivity : BaseActivity() {
    /**
     * URL of the page most recently requested; each show method assigns it just before loading.
     */
    private var webPath = ""
    override fun initView() {
        findViewById<RelativeLayout>(R.id.linear_back).setOnClickListener { finish() }
        findViewById<RadioGroup>(R.id.radioGroup).clearCheck()
        // This check happens before the listener is attached, so it does not call showServe; the
        // explicit call at the end of initView loads the first page.
        findViewById<RadioButton>(R.id.rb_serve).isChecked = true
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                //服务协议
                R.id.rb_serve -> {
                    showServe()
                }
                //隐私政策
                R.id.rb_privacy -> {
                    showPrivacy()
                }
            }
        }
        showServe()
    }

    /**
     * 隐私政策
     */
    private fun showPrivacy() {
        webPath =
            "https://api.app-host.example/h5/agreement/2"
        // A new listener object is passed on every switch, always bound to the same progress bar.
        RxWebViewTool.initWebView(
            this,
            findViewById(R.id.web_base),
            object : OnWebViewLoad {
                override fun onPageStarted() {
                    findViewById<ProgressBar>(R.id.pb_web_base).visibility = View.VISIBLE
                }

                // No action is taken here, so link handling is whatever initWebView sets up.
                override fun shouldOverrideUrlLoading() {}
                override fun onProgressChanged(newProgress: Int) {
                    findViewById<ProgressBar>(R.id.pb_web_base).progress = newProgress
                }

                override fun onPageFinished() {
                    findViewById<ProgressBar>(R.id.pb_web_base).visibility = View.GONE
                }

                override fun onReceivedTitle(title: String) {}
            })
        // Runs after initWebView so the page loads with the settings and listener just passed.
        findViewById<WebView>(R.id.web_base).loadUrl(webPath)
    }

    /**
     * 服务协议
     */
    private fun showServe() {
        // Same steps as showPrivacy; only the URL differs.
        webPath =
            "https://api.app-host.example/h5/agreement/1"
        RxWebViewTool.initWebView(
            this,
            findViewById(R.id.web_base),
            object : OnWebViewLoad {
                override fun onPageStarted() {
                    findViewById<ProgressBar>(R.id.pb_web_base).visibility = View.VISIBLE
                }

                override fun shouldOverrideUrlLoading() {}
                override fun onProgressChanged(newProgress: Int) {
                    findViewById<ProgressBar>(R.id.pb_web_base).progress = newProgress
                }

                override fun onPageFinished() {
                    findViewById<ProgressBar>(R.id.pb_web_base).visibility = View.GONE
                }

                override fun onReceivedTitle(title: String) {}
            })
        findViewById<WebView>(R.id.web_base).loadUrl(webPath)
    }

    override fun getLayoutResId() = R.layout.activity_agreement
}
