package com.ty.qingsong.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast

import com.ty.qingsong.MyApp

/**
 * Posts to the main looper so this can be called from any thread. The receiver string is the
 * message, shown with the application context.
 */
fun String.showToast(duration: Int = Toast.LENGTH_SHORT) {
    mHandler.post {
        Toast.makeText(MyApp.context, this, duration).show()
    }
}


/**
 * The receiver Int is passed to makeText as a string resource id, not shown as a number.
 */
fun Int.showToast(duration: Int = Toast.LENGTH_SHORT) {
    mHandler.post {
        Toast.makeText(MyApp.context, this, duration).show()
    }
}
/**
 * One Toast at a time: a new message cancels the one on screen instead of queuing behind it.
 */
private var mToast: Toast?=null
private val mHandler=Handler(Looper.getMainLooper())

fun showToast(context: Context = MyApp.getInstance(), text: String?) {
    if (TextUtils.isEmpty(text)) {
        return
    }
    // On the main thread it shows at once. Other threads post to the context's main looper.
    if (Thread.currentThread() === Looper.getMainLooper().thread) {
        showToast(context, text,Toast.LENGTH_SHORT)
    } else {
        Handler(context.mainLooper).post { showToast(context, text,Toast.LENGTH_SHORT) }
    }
}

fun showToast(text: String?) = showToast(MyApp.getInstance(), text)

fun showToast(context: Context = MyApp.getInstance(), resId: Int) {
    if (Thread.currentThread() === Looper.getMainLooper().thread) {
        showToast(context, resId,Toast.LENGTH_SHORT)
    } else {
        Handler(context.mainLooper).post { showToast(context, resId,Toast.LENGTH_SHORT) }
    }
}

/**
 * 长时间显示Toast
 */
fun showLongToast(context: Context? = MyApp.getInstance(), text: String?) {
    // A null context or an empty text returns without showing anything.
    if (context == null || TextUtils.isEmpty(text)) {
        return
    }
    if (Thread.currentThread() === Looper.getMainLooper().thread) {
        showToast(context, text,Toast.LENGTH_LONG)
    } else {
        Handler(context.mainLooper).post { showToast(context, text,Toast.LENGTH_LONG) }
    }
}

/**
 * 长时间显示Toast
 */
fun showLongToast(context: Context? = MyApp.getInstance(), resId: Int) {
    if (context == null) {
        return
    }
    if (Thread.currentThread() === Looper.getMainLooper().thread) {
        showToast(context, resId,Toast.LENGTH_LONG)
    } else {
        Handler(context.mainLooper).post { showToast(context, resId,Toast.LENGTH_LONG) }
    }
}

/**
 * Toast展示文本
 *
 * @param context  The context.
 * @param text     The message.
 * @param duration 显示时间
 */
private fun showToast(context: Context = MyApp.getInstance(), text: String?, duration: Int) {
    if (TextUtils.isEmpty(text)) {
        return
    }
   // Cancelling first hides the current message before a new Toast shows the new one.
   cancelToast()
 if (mToast==null){
     // cancelToast has dropped the old one; the application context keeps no activity alive.
     mToast=Toast.makeText(context.applicationContext,text,duration)
 }
    mToast?.apply {
        setText(text)
        setDuration(duration)
        show()
    }
}

/**
 *  Toast展示资源文本
 *
 * @param context  The context.
 * @param res      The message resource ID.
 * @param duration 显示时间
 */
fun showToast(context: Context = MyApp.getInstance(), res: Int, duration: Int) {
    // Unlike the text version, there is no empty check, so any id is passed through to the Toast.
    cancelToast()
    if (mToast==null){
        mToast=Toast.makeText(context.applicationContext,res,duration)
    }else{
        mToast?.setText(res)
        mToast?.setDuration(duration)
    }
    mToast?.show()
}

fun cancelToast() {
    if (mToast != null) {
        mToast?.cancel()
        // A cancelled Toast may not show again, so the next message gets a new one.
        mToast = null
    }
}
