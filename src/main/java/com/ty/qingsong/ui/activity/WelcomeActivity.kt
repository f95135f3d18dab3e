/*
 * Shows a splash screen that moves to MainActivity after a two-second countdown. On a first run,
 * as reported by the welcome flag, it shows a user-agreement dialog instead. Refusing closes the
 * screen; agreeing clears the flag, stores the Umeng consent, starts Umeng and then starts the
 * countdown. The timer is built in initView, restarted on later resumes, and cancelled and cleared
 * in onDestroy.
 */
package com.ty.qingsong.ui.activity

import android.content.Intent
import android.os.CountDownTimer
import android.util.Log

import com.ty.qingsong.R
import com.ty.qingsong.base.BaseActivity
import com.ty.qingsong.third.umeng.SharedPreferencesHelper
import com.ty.qingsong.third.umeng.UmengHelper
import com.ty.qingsong.util.getIsFirstToWelCome
import com.ty.qingsong.util.setIsFirstToWelCome
import com.ty.qingsong.widget.TyDialog

class WelcomeActivity : BaseActivity() {

    /**
     * Null until initView builds it and again after onDestroy, hence the safe calls.
     */
    private var countDownTimer:CountDownTimer? = null
    private var agreementDialog: TyDialog? = null

    override fun initView() {
        // The ticks only log; the 2000 ms run is just a delay before onFinish.
        countDownTimer = object : CountDownTimer(2000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
               Log.d(TAG, "onTick: ")
            }

            override fun onFinish() {
                // Calling finish() removes the splash, so Back from MainActivity does not return
                // here.
                startActivity(Intent(this@WelcomeActivity, MainActivity::class.java))
                finish()
            }
        }
    }

    override fun getLayoutResId() = R.layout.activity_welcome

    override fun onResume() {
        super.onResume()
        if (getIsFirstToWelCome("welcome")) {
            // Back from the background with the agreement still open: it stays the only one.
            if (agreementDialog?.isShowing == true) return
            //是第一次
            val tyDialog: TyDialog = TyDialog.Builder(this)
                .setTitle("用户协议与隐私条款")
                .setMessageMovementMethod(true)
                .setNegativeButton(
                    "不同意"
                ) { dialog, _ ->
                    dialog.dismiss()
                    // Refusing closes the splash without starting the timer, so MainActivity never
                    // opens.
                    finish()
                }.setPositiveButton("同意") { dialog, _ ->
                    dialog?.dismiss()
                    countDownTimer?.start()
                    // The flag is cleared only on agreement, so after a refusal it still reads as
                    // a first run.
                    setIsFirstToWelCome("welcome", false)
                    // Agreeing is the consent that lets Umeng start in full.
                    SharedPreferencesHelper(this, "umeng").put("uminit", "1")
                    UmengHelper.initUmengSDK()
                }.setWidth(0.8f)
                .create()
            agreementDialog = tyDialog
            tyDialog.show()
        } else {
            //不是第一次
            // Back within the countdown: the running one starts over, so only one chain finishes.
            countDownTimer?.cancel()
            countDownTimer?.start()
        }
    }

    override fun onDestroy() {
        // Cancelling and clearing the timer stops a pending onFinish from opening MainActivity
        // after the splash is gone.
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroy()
    }
}
