/*
 * Shows a centred dialog with a loading image drawn by Glide; the user cannot cancel it.
 * showDialog opens it and dismissDialog closes it.
 */
package com.ty.qingsong.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import com.bumptech.glide.Glide
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import kotlinx.android.synthetic.main.layout_loading.*

/**
 * 加载弹窗
 */
class LoadingDialog(val activity: Activity) : Dialog(activity, R.style.Dialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_loading)

        // The image load uses the context from MyApp.context, not the dialog's activity.
        Glide.with(MyApp.context).load(R.drawable.loading).into(img_loading)
    }

    /**
     * 展示弹窗
     */
    fun showDialog(){
        show()

        // This is set after show(), so neither the back key nor a tap outside closes the dialog;
        // only dismissDialog or dismiss does.
        setCancelable(false)//禁止点击空白和按返回键取消弹窗

        val window = window
        val lp = window?.attributes
        lp?.gravity = Gravity.CENTER
        // Writing the attributes back is what applies the centre gravity.
        window?.attributes = lp
    }

    /**
     * 隐藏弹窗
     */
    fun dismissDialog(){
        dismiss()
    }
}
