/*
 * Base for the app's activities. onCreate runs the pre-layout hook, sets the layout from
 * getLayoutResId and registers the activity with ActivityUtil. It then makes the status bar
 * transparent and calls initView last, so subclasses can use their views there. onResume and
 * onPause report to Umeng analytics, and onDestroy unregisters the activity.
 */
package com.ty.qingsong.base

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.ty.qingsong.util.activityutils.ActivityUtil
import com.umeng.analytics.MobclickAgent

/**
 * 作用：Activity的基类
 */
abstract class BaseActivity : AppCompatActivity() {
    protected lateinit var context: Context
    val TAG = javaClass.name

    //UI线程Handler
    protected val mHandler = Handler(Looper.getMainLooper())

    /**
     * 把一些setContentView之前需要执行的逻辑放到这里
     */
    open fun initSetContentViewFore() {}

    @LayoutRes
    abstract fun getLayoutResId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initSetContentViewFore()
        setContentView(getLayoutResId())
        // context is set only after setContentView, so initSetContentViewFore must not read it.
        context = this
        ActivityUtil.addActivity(this)
        //设置沉浸式状态栏
        initImmersionbar()
        initView()
    }



    override fun onResume() {
        super.onResume()

        //友盟
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        //友盟
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityUtil.removeActivity(this)
    }


    abstract fun initView()

    /**
     * Dark status bar text is the default; pass false to get light text over dark screens.
     */
    fun initImmersionbar(isBarDarkFont: Boolean = true) {
        val immersionBar = ImmersionBar.with(this, false)

        immersionBar.transparentStatusBar()
        immersionBar.statusBarDarkFont(isBarDarkFont)
        immersionBar.init()
    }
}
