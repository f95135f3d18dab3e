/*
 * Page events that RxWebViewTool forwards from a WebView to its user.
 */
package com.ty.qingsong.util.webview

interface OnWebViewLoad {
    fun onPageStarted()
    fun shouldOverrideUrlLoading()
    fun onProgressChanged(newProgress: Int)
    fun onPageFinished()
    fun onReceivedTitle(title: String)
}
