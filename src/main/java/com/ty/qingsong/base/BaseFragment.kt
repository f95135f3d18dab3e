/*
 * Base for the app's fragments. It inflates the layout from getLayoutId, calls initView once the
 * view exists, and loads data through initData on resume. In normal mode the first resume always
 * loads, and later resumes load only if isNeedReload returns true. In async mode, any resume after
 * onViewCreated loads when isNeedReload allows it. alwaysNeedReload runs on every resume in both
 * modes.
 */
package com.ty.qingsong.base

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * Description: baseFragment
 */
abstract class BaseFragment : Fragment() {
    val TAG = javaClass.name

    protected lateinit var mContext: Context

    /**
     * Cleared after the first load in normal mode, and never set back for the same instance.
     */
    private var isFirstLoad = true // 第一次加载标志
    private var isAsyncView = false // 异步加载标志

    //UI线程Handler
    protected val mHandler = Handler(Looper.getMainLooper())


    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(getLayoutId(), container, false)
        // A clickable root consumes taps, so they do not pass through to views beneath this
        // fragment.
        view.isClickable = true
        return view  //布局文件由子类通过getLayoutId()提供
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        // The view is ready, so an async-mode fragment may load from its next resume on.
        isAsyncView = true
    }

    /**
     * 子类可以初始化控件的逻辑放到这里
     */
    protected abstract fun initView(view: View)

    /**
     * 填充的布局id
     */
    @LayoutRes
    protected abstract fun getLayoutId(): Int

    /**
     * Returning true sends onResumeLoad into the async branch.
     */
    protected open fun isAsyncLoadView(): Boolean{
        return false
    }

    /**
     * 由于fragment复用特性(所谓复用就是加载一次就不在onCreate方法创建,使用隐藏显示等操作,界面还是上一次那个界面)，onViewCreated方法之后不会再次调用,如果需要在显示的时候调用相应的操作，请复写该方法
     */
    protected open fun isNeedReload(): Boolean{
        return true
    }

    /**
     * 需要获取最新值的方法写在这里
     */
    protected open fun alwaysNeedReload() {

    }

    override fun onResume() {
        super.onResume()
        onResumeLoad()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    // 第一次显示时总是加载数据，之后由isNeedReload()决定是否重新加载
    private fun onResumeLoad() {
        alwaysNeedReload()
        if (!isAsyncLoadView())
        {
            if (isFirstLoad) {
                initData()
                isFirstLoad = false
            } else {

                if (isNeedReload())
                {
                    initData()
                }
            }
        } else
        {
            // This branch never reads isFirstLoad, so if isNeedReload returns false, even the
            // first resume loads nothing.
            if (isAsyncView && isNeedReload())
            {
                initData()
            }
        }
    }

    /**
     * 填充各控件的数据
     */
    protected abstract fun initData()

}
