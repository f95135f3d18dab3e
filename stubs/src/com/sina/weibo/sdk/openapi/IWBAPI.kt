// Stand-in for the Weibo SDK (a sign-in and sharing service that cannot be had here). Sign-in and
// sharing go through the Weibo client: without it installed, sign-in reports an error and a share
// is not sent; with it, the client is opened with the share or the sign-in request.
package com.sina.weibo.sdk.openapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.common.UiError

interface IWBAPI {
    fun registerApp(context: Context, authInfo: AuthInfo)
    fun authorizeClient(activity: Activity, listener: WbAuthListener)
    fun shareMessage(activity: Activity, message: WeiboMultiMessage, clientOnly: Boolean)
}

object WBAPIFactory {
    private const val CLIENT = "com.sina.weibo"

    fun createWBAPI(context: Context): IWBAPI = object : IWBAPI {
        private var authInfo: AuthInfo? = null

        override fun registerApp(context: Context, authInfo: AuthInfo) {
            this.authInfo = authInfo
        }

        override fun authorizeClient(activity: Activity, listener: WbAuthListener) {
            val client = activity.packageManager.getLaunchIntentForPackage(CLIENT)
            val info = authInfo
            when {
                info == null -> listener.onError(UiError(-1, "app not registered", "call registerApp first"))
                client == null -> listener.onError(UiError(-2, "Weibo client is not installed", CLIENT))
                else -> activity.startActivity(client.putExtra("appKey", info.appKey).putExtra("scope", info.scope))
            }
        }

        override fun shareMessage(activity: Activity, message: WeiboMultiMessage, clientOnly: Boolean) {
            if (activity.packageManager.getLaunchIntentForPackage(CLIENT) == null) return
            val text = message.textObject?.text ?: message.mediaObject?.let { "${it.title} ${it.actionUrl}" }
            activity.startActivity(
                Intent(Intent.ACTION_SEND).setPackage(CLIENT).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            )
        }
    }
}
