/*
 * Top-level helpers for Android screens: clipboard copy, phone-number check, prompt dialogs,
 * ringer save and restore, keyboard hiding, loading dialogs, text sharing, Glide corner options, a
 * click throttle, the version name and parsing of a server string. The file-level fields hold
 * state across calls: one ProgressDialog and one LoadingDialog shared by the show and hide
 * functions, the ringer mode saved by setRingerMode for recoverRingerMode, and the time of the
 * last click. So setRingerMode must run before recoverRingerMode(true), or the restore writes the
 * initial 0.
 */
package com.ty.qingsong.util

import android.app.Activity
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.ty.qingsong.MyApp
import com.ty.qingsong.third.alionekey.OneKeyLoginHelper
import com.ty.qingsong.ui.activity.VipActivity
import com.ty.qingsong.widget.LoadingDialog
import com.ty.qingsong.widget.TipsDialog

import java.util.LinkedHashMap
import java.util.regex.Pattern

// 复制内容到剪切板
fun copyStrToSysClip(str: String): Boolean {
    // Any exception from the clipboard service is caught, so a failed copy returns false instead
    // of throwing.
    return try {
        val cm = MyApp.context
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val mClipData = ClipData.newPlainText("Label", str)
        cm.setPrimaryClip(mClipData)
        true
    } catch (e: Exception) {
        false
    }
}
fun checkPhoneNum(num: String): Boolean {
    // Exactly 11 digits beginning 13 to 19: "13812345678" matches, while "12812345678" and a
    // 10-digit "1381234567" do not.
    val pattern = Pattern.compile("^(13|14|15|16|17|18|19)\\d{9}$")
    val matcher = pattern.matcher(num)
    return matcher.matches()
}

fun showToLoginDialog(activity: AppCompatActivity){
    val dialog = TipsDialog(activity, "您还未登录，是否马上登录？")
    dialog.showDialog()
    dialog.setOnClickSureListener(object : TipsDialog.OnClickSureListener {
        override fun sure() {
            // Login runs only when the user confirms; dismissing the dialog does nothing.
            OneKeyLoginHelper.oneKeyLogin(activity)
        }
    })

}

fun showToVip(activity: Activity){
    activity.startActivity(Intent(activity, VipActivity::class.java))

}

fun showUpdateDialog(activity: Activity){
    val dialog = TipsDialog(activity, "当前有新版本，是否前往更新？")
    dialog.showDialog()
    dialog.setOnClickSureListener(object : TipsDialog.OnClickSureListener {
        override fun sure() {
        }
    })

}


private var mProgressDialog: ProgressDialog? = null
private var loadingDialog: LoadingDialog? = null

/**
 * Holds the mode read by the last setRingerMode; it starts at 0 until that runs.
 */
var ringerMode = 0
private val handler = Handler()
fun setRingerMode() {
    // 获取实例
    val audioManager = MyApp.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // The current mode is saved before it is overwritten with silent, so recoverRingerMode can put
    // it back.
    ringerMode = audioManager.ringerMode

    // 设置静音模式
    audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
}


fun recoverRingerMode(isChange: Boolean = false) {
    // With the default false, nothing changes; only true writes the saved mode back.
    if (isChange) {
        // 获取实例
        val audioManager =
            MyApp.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // 设置要更改的模式
        audioManager.ringerMode = ringerMode
    }
}
/** 强制隐藏输入法键盘 */
fun hideKeyboard(view: View) {
    val imm = MyApp.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken,0)
}
/**展示Loading对话框 */
fun showLoadingDialog(hint: String = "数据加载中",context: Context) {
    // The build and show run in a later handler message, not during this call, so
    // hideLoadingDialog called straight after may run first.
    handler.post {
        // The dialog is built again for another activity, so it never shows on a destroyed one;
        // the same activity reuses it, ignoring a new hint.
        if (mProgressDialog==null || (mProgressDialog?.context as? ContextWrapper)?.baseContext !== context){
            mProgressDialog= ProgressDialog(context)
            mProgressDialog?.apply {
                setProgressStyle(ProgressDialog.STYLE_SPINNER)
                setMessage(hint)
                setCancelable(false)
            }

        }
        mProgressDialog?.show()
    }
}
fun hideLoadingDialog(){
    // Clears both dialog kinds, so either show function can be paired with this hide.
    mProgressDialog?.dismiss()
    mProgressDialog = null
    if (loadingDialog != null) {
        loadingDialog?.dismissDialog()
        loadingDialog = null
    }
}
fun showLoading(activity: Activity) {
    // An existing dialog is reused until dismissLoading or hideLoadingDialog clears it.
    if (loadingDialog == null)
        loadingDialog = LoadingDialog(activity)
    loadingDialog?.showDialog()
}

fun dismissLoading() {
    if (loadingDialog != null) {
        loadingDialog?.dismissDialog()
        loadingDialog = null
    }
}

/**
 * 分享文本: the item's title and the app's share link (MyApp.share), to the app named by pkg, or
 * through the system share sheet when pkg is null. A missing app gets a toast instead.
 */
fun shareTextTo(context: Context, title: String?, pkg: String? = null, appName: String = "") {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "${title ?: ""} ${MyApp.share?.link ?: ""}".trim())
    if (pkg == null) {
        context.startActivity(Intent.createChooser(intent, "分享到"))
    } else if (intent.setPackage(pkg).resolveActivity(context.packageManager) == null) {
        showToast("您还没有安装${appName}客户端")
    } else {
        context.startActivity(intent)
    }
}

fun getReferer():MutableMap<String,String>{
    val map:MutableMap<String,String> = mutableMapOf()
    map["Referer"]="https://api.imagehost.example/"
    return map
}

//圆角
fun setRadius(roundingRadius: Int): RequestOptions {
    val transformation = RoundedCorners(roundingRadius)
    return RequestOptions.bitmapTransform(transformation)
}

/**
 * 两次点击按钮之间的点击间隔不能少于1000毫秒
 */
private var lastClickTime: Long = 0
private val MIN_CLICK_DELAY_TIME = 1000
fun isFastClick(): Boolean {
    var flag = false
    val currentClickTime = DateUtils.curTime
    // Clicks at 5000 and 5800 ms differ by 800, so the second is fast; a gap of exactly 1000 also
    // counts as fast.
    if (currentClickTime - lastClickTime <=MIN_CLICK_DELAY_TIME) {
        flag = true
    }
    // Updated even on a fast click, so a steady stream of quick taps keeps returning true.
    lastClickTime = currentClickTime
    return flag
}

//获取应用当前版本号
fun getCurrentVersion(): String? {
    try {
        val packageInfo = MyApp.context.packageManager.getPackageInfo(
            MyApp.context.packageName,
            0
        )
        val versionName = packageInfo.versionName
        return versionName
    } catch (e: Exception) {
        // Any failure is logged and falls through to return null.
        Log.e("TAG", "getCurrentVersion: Exception = $e")
    }
    return null
}
//将服务器返回字符串转成map
fun getStringToMap(str: String): MutableMap<String, String?>? {
    if (TextUtils.isEmpty(str)) {
        return null
    }
    //根据"',"进行分割
    val strArray: List<String> = str.split("',")
    val strSize: Int = strArray.size
    // LinkedHashMap keeps the pieces in string order; a repeated key keeps its first position but
    // takes the later value.
    val map: MutableMap<String, String?> = LinkedHashMap()
    var splitIndex: List<String>
    for (i in 0 until strSize) {
        //再根据":"进行分割, at the first colon only: a value keeps its own colons
        splitIndex = strArray[i].split(":", limit = 2)
        //将分割后的字符串放入map集合; a piece without a colon maps to null
        map[splitIndex[0]] = splitIndex.getOrNull(1)
    }
    return map
}

fun setHyperLink(){

}
