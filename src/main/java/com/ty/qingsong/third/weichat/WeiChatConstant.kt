/*
 * Holds the WeChat app settings and one shared IWXAPI, created from MyApp.context when this file's
 * top-level code is first used. Login, payment and sharing requests all go through that instance.
 * initWX registers the app ID, then registers it again each time the ACTION_REFRESH_WXAPP
 * broadcast arrives; payWechat also registers it before every payment. Login and link sharing
 * first check that the WeChat client is installed and show a toast if it is not, while the other
 * senders call sendReq directly. getImageStream is a separate helper that opens an HTTP GET and
 * returns the response body stream.
 */
package com.ty.qingsong.third.weichat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.ty.qingsong.MyApp
import com.ty.qingsong.util.showToast
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

const val WEI_CHAT_APP_ID = "YOUR_WECHAT_APP_ID"
const val WEI_CHAT_APP_KEY = ""
//应用秘钥
const val WEI_CHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET"
//应用授权作用域，如获取用户个人信息则填写snsapi_userinfo
const val WEI_CHAT_APP_SCOPE = "snsapi_userinfo"
//分享微信的缩略图大小
const val WEI_CHAT_THUMB_SIZE = 100

/**微信api*/
private val mWxApi: IWXAPI =
    WXAPIFactory.createWXAPI(MyApp.context, WEI_CHAT_APP_ID, true)
/**
 * Gives other code the same instance that every function in this file uses.
 */
fun getMWxApi(): IWXAPI {
    return mWxApi
}

/**注册应用*/
fun initWX() {
    //设置我的AppID到微信
    mWxApi.registerApp(WEI_CHAT_APP_ID)
    //注册Receiver
    MyApp.context.registerReceiver(object : BroadcastReceiver() {
        // On each refresh broadcast the app ID is registered again, and the boolean returned by
        // registerApp is logged.
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("registerAppCode------->","onReceive:registerApp = " + getMWxApi().registerApp(WEI_CHAT_APP_ID) + " ")
        }
    }, IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP))
}



/**微信登录*/
fun wxLogin() {
    val isWXAppInstalled = mWxApi.isWXAppInstalled
    if (!isWXAppInstalled) {
        showToast("您还没有安装微信客户端")
        return
    }

    val req = SendAuth.Req()
    req.scope = WEI_CHAT_APP_SCOPE
    // Each login request gets a fresh random UUID as its state value.
    req.state = UUID.randomUUID().toString()
    mWxApi.sendReq(req)
}

/**
 * Each argument is copied unchanged into a PayReq, and packageValue defaults to "Sign=WXPay". The
 * stored app ID is registered first, regardless of the appId passed in.
 */
fun payWechat(appId:String,partnerId:String,prepayId:String,nonceStr:String,timeStamp:String,packageValue:String="Sign=WXPay",sign:String,extData:String) {
    mWxApi.registerApp(WEI_CHAT_APP_ID)
    val req = PayReq().apply {
        this.appId = appId
        this.partnerId = partnerId
        this.prepayId = prepayId
        this.nonceStr = nonceStr
        this.timeStamp = timeStamp
        this.packageValue = packageValue
        this.sign = sign
        this.extData = extData
    }
    mWxApi.sendReq(req)
}

/**分享到微信,分享网页
 *url: 网页的链接
 *title:标题
 *desc:描述
 *thumbBmp:小图
 * */
fun shareWechat(url:String?=null,title:String?=null,desc:String?=null,thumbBmp: Bitmap?=null,scene: Int = SendMessageToWX.Req.WXSceneSession) {

    val webpage = WXWebpageObject()
    // Null or empty arguments are skipped, which leaves the SDK object's own values in place. For
    // example, shareWechat(title = "A") sends a page with no URL, title "A", no description and no
    // thumbnail, and by default targets a chat session.
    if (!TextUtils.isEmpty(url)){
        webpage.webpageUrl = url
    }
    val msg = WXMediaMessage(webpage)
    if (!TextUtils.isEmpty(title)){
        msg.title = title
    }
    if (!TextUtils.isEmpty(desc)){
        msg.description = desc
    }
    if (thumbBmp!=null){
        msg.setThumbImage(thumbBmp)
    }
    val req = SendMessageToWX.Req()
    req.message = msg
    req.scene = scene
    mWxApi.sendReq(req)
}

/**分享网页到微信: the app's share link and description (MyApp.share) under the item's title;
 * without the WeChat client a toast is shown instead, as in wxLogin*/
fun shareLinkToWechat(title: String?, scene: Int) {
    if (!mWxApi.isWXAppInstalled) {
        showToast("您还没有安装微信客户端")
        return
    }
    // Only the link and description come from MyApp.share, and no thumbnail is sent. If share is
    // null, both values are null and shareWechat leaves them unset.
    shareWechat(MyApp.share?.link, title, MyApp.share?.desc, scene = scene)
}


/**分享文本*/
fun shareText(text:String?=null, scene: Int = SendMessageToWX.Req.WXSceneSession) {
    // 初始化一个WXTextObject对象
    val textObj = WXTextObject()
    textObj.text = text

    val msg = WXMediaMessage()
    msg.mediaObject = textObj
    // The same text serves as the object's content and as the message description.
    msg.description = text

    val req = SendMessageToWX.Req()

    req.message = msg
    req.scene = scene
    mWxApi.sendReq(req)
}


/**分享图片到微信*/
fun shareImageToWx(imgUrl:String,title: String, desc:String,scene: Int = SendMessageToWX.Req.WXSceneSession) {
}

/**获取URL的输入流
 * */
fun getImageStream(path: String):InputStream? {
    try {
        val url = URL(path)
        val conn = url.openConnection() as HttpURLConnection
        // The connect timeout is 5 × 1000 = 5000 ms. No read timeout is set here.
        conn.connectTimeout = 5 * 1000
        conn.requestMethod = "GET"
        // Any status other than 200 releases the connection and returns null, as does any
        // exception. The caller closes the returned stream.
        if (200==conn.responseCode) {
            //获取流
            return conn.inputStream
        }
        conn.disconnect()
    }catch (e:Exception) {
        Log.e("TAG", "share url image getImageStream: ", )
    }
    return null
}
