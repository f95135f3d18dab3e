/*
 * Wraps the Weibo SDK for client-side login and for sharing text, an image or a web page. Login
 * goes through doWeiboLogin. It builds and registers a fresh IWBAPI in mWBAPI, then asks the Weibo
 * client to authorize through it. The share methods never touch mWBAPI. Each one builds a
 * WeiboMultiMessage and sends it through the IWBAPI the caller passes in, with the client app
 * requested. The outcome of login is reported only as a toast.
 */
package com.ty.qingsong.third.weibo

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WebpageObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.common.UiError
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.ty.qingsong.util.showToast
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID

class WeiboHelper {

    /**
     * Stays null until initSDK runs, and is replaced by a new instance on every login call.
     */
    private var mWBAPI: IWBAPI? = null//微博分享

    //微博登录
    fun doWeiboLogin(activity: Activity) {
        // The order matters. startClientAuth reaches mWBAPI through a safe call, so without
        // initSDK first the authorize request would not be sent and nothing would be shown.
        initSDK(activity)
        startClientAuth(activity)
    }

    private fun initSDK(context: Context) {
        //微博分享
        val authInfo = AuthInfo(context, "YOUR_WEIBO_APP_KEY", "http://www.sina.com", "YOUR_WEIBO_SCOPE")
        mWBAPI = WBAPIFactory.createWBAPI(context)
        mWBAPI?.registerApp(context, authInfo)
    }

    //客户端授权
    private fun startClientAuth(activity: Activity) {
        // The listener only logs and shows toasts. The token received in onComplete is neither
        // stored nor returned.
        mWBAPI?.authorizeClient(activity, object : WbAuthListener {
            override fun onComplete(token: Oauth2AccessToken?) {
                //授权成功
                showToast("微博授权成功")
            }

            override fun onError(error: UiError?) {
                Log.d(
                    "TAG",
                    "onError: error =${error?.errorCode}  ${error?.errorDetail}   ${error?.errorMessage}"
                )
                //授权失败
                showToast("微博授权出错")
            }

            override fun onCancel() {
                //授权取消
                showToast("微博授权取消")
            }

        })
    }

    //微博文本分享
    fun doWeiboShareText(shareStr: String, activity: Activity, weiboApi: IWBAPI) {
        val weiboMessage = WeiboMultiMessage()
        val textObject = TextObject()// 初始化文本对象
        textObject.text = shareStr// 用户分享的文本内容
        weiboMessage.textObject = textObject// 将文本对象设置给微博消息对象
        weiboApi.shareMessage(activity, weiboMessage, true)// 第三个参数为是否用client，true是，false否
    }

    //微博Image分享
    fun doWeiboShareImage(bitmap: Bitmap, activity: Activity, weiboApi: IWBAPI) {
        val weiboMessage = WeiboMultiMessage()
        val imageObject = ImageObject()
        imageObject.setImageData(bitmap)
        weiboMessage.imageObject = imageObject
        weiboApi.shareMessage(activity, weiboMessage, true)
    }

    /**微博网页分享
     * shareTitle 标题
     * shareDescription 描述
     * shareContent 内容
     * shareUrl 分享的url
     * */
    fun doWeiboShareWebpage(
        shareTitle: String,
        shareDescription: String,
        shareContent: String,
        shareUrl: String,
        bitmap: Bitmap,
        activity: Activity,
        weiboApi: IWBAPI
    ) {
        val weiboMessage = WeiboMultiMessage()
        val mediaObject = WebpageObject()
        // A random UUID gives each shared page its own identify value, even when the same URL is
        // shared twice.
        mediaObject.identify = UUID.randomUUID().toString()
        //标题，也是分享出去后，用户看到的标题
        mediaObject.title = shareTitle
        //图片描述
        mediaObject.description = shareDescription
        var baos: ByteArrayOutputStream? = null
        try {
            baos = ByteArrayOutputStream()
            // The bitmap is compressed as JPEG at quality 85 to form the thumbnail bytes. If
            // compression throws, the exception is printed, thumbData stays unset, and the share
            // still goes ahead.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
            mediaObject.thumbData = baos.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closing the stream has its own try, so a failure on close cannot stop the share that
            // follows.
            try {
                baos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        //分享的url
        mediaObject.actionUrl = shareUrl
        //用户分享时的默认文字
        mediaObject.defaultText = shareContent
        weiboMessage.mediaObject = mediaObject
        weiboApi.shareMessage(activity, weiboMessage, true)
    }
}
