/*
 * Turns on JavaScript and DOM storage and fits pages to the screen width. It relays the WebView's
 * loading, progress and title callbacks to one OnWebViewLoad. Each call into the listener follows
 * the base class call, so the default behaviour is kept.
 */
package com.ty.qingsong.util.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

object RxWebViewTool {

    /** Sets the WebView up for the app's pages and forwards page events to [listener]. */
    @SuppressLint("SetJavaScriptEnabled")
    fun initWebView(context: Context, webView: WebView, listener: OnWebViewLoad) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                listener.onPageStarted()
            }

            // Returning false lets the WebView load the link itself; the listener is only told
            // about it. This is the WebResourceRequest overload, which the system calls from
            // Android 7.0 on.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                listener.shouldOverrideUrlLoading()
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                listener.onPageFinished()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                listener.onProgressChanged(newProgress)
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // A null title is passed on as an empty string.
                listener.onReceivedTitle(title ?: "")
            }
        }
    }
}
