/*
 * Runs the membership center screen. At start it sends three signed POST requests, for membership
 * basics, user info and prices. Each callback wraps the reply in a Message for a main-looper
 * Handler, which parses the JSON with Gson and fills the views. The chosen plan card and
 * pay-method radio button resolve to vipPriceInfo and vipPriceType, which clickPay needs before it
 * posts a payment request; a successful reply opens WebViewActivity. Replies can arrive in any
 * order, so the price handler re-reads the current choices, and a "vip" bus event reloads
 * membership and user info.
 */
package com.ty.qingsong.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.adapter.VipAdapter
import com.ty.qingsong.base.BaseActivity
import com.ty.qingsong.entity.Pay
import com.ty.qingsong.entity.UserInfo
import com.ty.qingsong.entity.Vip
import com.ty.qingsong.entity.VipPrice
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.sign
import com.ty.qingsong.livedatabus.LiveDataBus
import com.ty.qingsong.livedatabus.event.EVENT_DETAIL
import com.ty.qingsong.livedatabus.event.EVENT_VIP
import com.ty.qingsong.util.DateUtils
import com.ty.qingsong.util.showToast

/**
 * Implements View.OnClickListener itself, so the back, plan card, pay and agreement views all
 * share onClick, which switches on the view id.
 */
class VipActivity : BaseActivity(), View.OnClickListener {
    /**
     * Created in initVipVoice and null until then, so the comment list reaches it only through a
     * safe call.
     */
    private var vipAdapter: VipAdapter? = null
    private var listVipVoice : List<Vip.Comment> = mutableListOf()
    private var listViewFlipper : List<Vip.UserPay> = mutableListOf()

    /**
     * Filled from price_list positions 0, 1 and 2 when the membership basics reply is handled; all
     * three stay null if that list is empty.
     */
    private var yearPrice: Vip.Price? = null
    private var quarterPrice: Vip.Price? = null
    private var monthPrice: Vip.Price? = null
    /**
     * Read once when the activity is constructed; a later write to MyApp.userData by the user info
     * reply does not change this value.
     */
    private val userInfo = MyApp.userData?.user_info
    /**
     * Plan entries from the price reply; clickVipLevel and the price handler index it by
     * chooseVipLevel, so its order is taken as year, quarter, month.
     */
    private var vipPriceInfoList: List<VipPrice.Info> = mutableListOf()
    /**
     * The plan that clickPay sends as type; null until a price reply has arrived and a level has
     * been resolved against it.
     */
    private var vipPriceInfo: VipPrice.Info? = null
    /**
     * Pay methods from the price reply; entries 0 and 1 also label the two radio buttons.
     */
    private var vipPriceTypeList: List<VipPrice.PayType> = mutableListOf()
    /**
     * The pay method that clickPay sends as pay_type; set by the price handler or by the radio
     * listener.
     */
    private var vipPriceType: VipPrice.PayType? = null
    //0:年费VIP 1:季度VIP 2：月VIP 默认选中 年费VIP
    private var chooseVipLevel = 0

    private var choosePayWay = 0

    // 一天的倒计时，每秒刷新一次
    private val countDownTimer: CountDownTimer = object : CountDownTimer(86400000L, 1000L) {
        // Each tick formats the remaining milliseconds with DateUtils.switchPattern and writes the
        // result to tv_time_remaining, looking the view up again on every tick.
        override fun onTick(millisUntilFinished: Long) {
            val timeRemaining = DateUtils.switchPattern("HH时mm分ss秒", millisUntilFinished)
            findViewById<TextView>(R.id.tv_time_remaining).text = timeRemaining
        }

        // Only logs; the timer is not restarted, so the label keeps the last value it was given.
        override fun onFinish() {
            Log.d(TAG, "onFinish: 倒计时结束")
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_vip
    }

    /**
     * Stops the timer and the flipper before the superclass teardown, so neither keeps touching
     * this activity's views afterwards.
     */
    override fun onDestroy() {
        // 这个Activity下设置状态栏背景和字体颜色
        initImmersionbar(true)
        countDownTimer.cancel()
        findViewById<ViewFlipper>(R.id.view_flipper).stopFlipping()
        super.onDestroy()
    }
    /**
     * Order matters: click listeners and the non-VIP look are set first, the radio group is primed
     * before any price data exists, and the year card is styled. Then the three requests start,
     * and their results land later through handler in whatever order the server replies.
     */
    override fun initView() {
        findViewById<TextView>(R.id.tv_title).text = "会员中心"
        initImmersionbar(false)
        findViewById<RelativeLayout>(R.id.linear_back).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.cons_one_year).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.cons_one_quarter).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.cons_one_month).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.linear_pay).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_agreement).setOnClickListener(this)
        setVipInfoViewStatus()
        initRadioGroup()
        // chooseVipLevel is 0 here, so the year card is styled as chosen; vipPriceInfo stays null
        // because vipPriceInfoList is still empty.
        clickVipLevel(chooseVipLevel)
        initVipVoice()
        // These three posts run independently, and none waits for another.
        getVipBasicInfo()
        getUserInfo()
        getVipPriceInfo()
        countDownTimer.start()
        // A "vip" event reloads membership and user info, then forwards an EVENT_DETAIL.
        // Any other value is only logged.
        LiveDataBus.with(EVENT_VIP).observeForever(this){
            Log.d(TAG, "收到一条普通事件消息 ：${it}")
            // The payload is compared as text, so any value whose toString is "vip" triggers the
            // reload.
            if (TextUtils.equals("vip", it.toString())) {
                getVipBasicInfo()
                getUserInfo()
                // EVENT_DETAIL is sent right after the two requests are started, not after their
                // replies are handled.
                LiveDataBus.send(EVENT_DETAIL,"")
            }
        }
    }

    /**
     * Each plan card stores its level in chooseVipLevel before restyling, so a price reply that
     * arrives later resolves the same level.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            //返回
            R.id.linear_back -> {
                finish()
            }
            //年费VIP
            R.id.cons_one_year -> {
                chooseVipLevel = 0
                clickVipLevel(chooseVipLevel)
            }
            //季度VIP
            R.id.cons_one_quarter -> {
                chooseVipLevel = 1
                clickVipLevel(chooseVipLevel)
            }
            //月VIP
            R.id.cons_one_month -> {
                chooseVipLevel = 2
                clickVipLevel(chooseVipLevel)
            }
            //立即支付
            R.id.linear_pay -> {
                clickPay()
            }
            //VIP协议
            R.id.tv_agreement -> {
                startActivity(Intent(this, AgreementActivity::class.java))
            }
        }
    }

    /**
     * The default false gives the non-VIP look used at start; the user info reply calls it again
     * with the real state. Text colours, the no-VIP tip, the VIP row and the background image
     * switch together, so the two looks never mix.
     */
    private fun setVipInfoViewStatus(isVip: Boolean = false) {
        if (isVip) {
            findViewById<TextView>(R.id.tv_vip_name).setTextColor(resources.getColor(R.color.color_B85400))
            findViewById<TextView>(R.id.tv_vip_user_name).setTextColor(resources.getColor(R.color.color_AA5915))
            findViewById<TextView>(R.id.tv_user_vip_level).setTextColor(resources.getColor(R.color.color_AA5915))
            findViewById<TextView>(R.id.tv_vip_tip_no_vip).visibility = View.GONE
            findViewById<LinearLayout>(R.id.linear_user_vip).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.img_user_vip_bg).setImageResource(R.mipmap.ic_vip_isvip_bg)
        } else {
            findViewById<TextView>(R.id.tv_vip_name).setTextColor(resources.getColor(R.color.color_333333))
            findViewById<TextView>(R.id.tv_vip_user_name).setTextColor(resources.getColor(R.color.color_333333))
            findViewById<TextView>(R.id.tv_user_vip_level).setTextColor(resources.getColor(R.color.color_333333))
            findViewById<TextView>(R.id.tv_vip_tip_no_vip).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.linear_user_vip).visibility = View.GONE
            findViewById<ImageView>(R.id.img_user_vip_bg).setImageResource(R.mipmap.ic_vip_novip_bg)
        }
    }

    /**
     * clearCheck and the check of the first button happen before the listener is attached, so that
     * first check does not run the lookup. vipPriceType is instead resolved when prices arrive.
     */
    private fun initRadioGroup() {
        findViewById<RadioGroup>(R.id.radioGroup).clearCheck()
        findViewById<RadioButton>(R.id.rb_pay_zhifubao).isChecked = true
        // Matches the checked button to a pay type by a keyword in its title. The loop does not
        // stop at a match, so if two titles match, the last one wins. With no match, or before
        // prices load, vipPriceType keeps its previous value.
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb_pay_zhifubao -> {
                    if (vipPriceTypeList.isNotEmpty()) {
                        for (index in vipPriceTypeList.indices) {
                            if (vipPriceTypeList[index].title.contains("支付宝")) {
                                vipPriceType = vipPriceTypeList[index]
                            }
                        }
                    }
                }
                R.id.rb_pay_weixin -> {
                    if (vipPriceTypeList.isNotEmpty()) {
                        for (index in vipPriceTypeList.indices) {
                            if (vipPriceTypeList[index].title.contains("微信")) {
                                vipPriceType = vipPriceTypeList[index]
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Highlights the chosen card, resets the other two, and if prices are loaded picks the plan at
     * the same index. For example, tapping the quarter card passes 1, colours the quarter texts
     * and takes vipPriceInfoList[1]. Any value other than 0, 1 or 2 skips the styling but still
     * hides the discount label and the countdown row.
     */
    private fun clickVipLevel(vipLevel: Int) {
        when (vipLevel) {
            0 -> {
                findViewById<TextView>(R.id.tv_yuan_year).setTextColor(resources.getColor(R.color.color_C84D00))
                findViewById<TextView>(R.id.tv_money_year).setTextColor(resources.getColor(R.color.color_C84D00))
                findViewById<ConstraintLayout>(R.id.cons_one_year).setBackgroundResource(R.drawable.bg_take_vip_select)
                findViewById<TextView>(R.id.tv_yuan_quarter).setTextColor(resources.getColor(R.color.color_333333))
                findViewById<TextView>(R.id.tv_money_quarter).setTextColor(resources.getColor(R.color.color_333333))
                findViewById<ConstraintLayout>(R.id.cons_one_quarter).setBackgroundResource(R.drawable.bg_take_vip_select_no)
                findViewById<TextView>(R.id.tv_yuan_month).setTextColor(resources.getColor(R.color.color_333333))
                findViewById<TextView>(R.id.tv_money_month).setTextColor(resources.getColor(R.color.color_333333))
                findViewById<ConstraintLayout>(R.id.cons_one_month).setBackgroundResource(R.drawable.bg_take_vip_select_no)
                if (vipPriceInfoList.isNotEmpty()) {
                    vipPriceInfo = vipPriceInfoList[vipLevel]
                }
            }
            1 -> {
                findViewById<TextView>(R.id.tv_yuan_year).setTextColor(resources.getColor(R.color.color_333333))
                findViewById<TextView>(R.id.tv_money_year).setTextColor(resources.getColor(R.color.color_333333))
                findViewById<ConstraintLayout>(R.id.cons_one_year).setBackgroundResource(R.drawable.bg_take_vip_select_no)
                findViewById<TextView>(R.id.tv_yuan_quarter).setTextColor(resources.getColor(R.color.color_C84D00))
                findViewById<TextView>(R.id.tv_money_quarter).setTextColor(resources.getColor(R.color.color_C84D00))
                findViewById<ConstraintLayout>(R.id.cons_one_quarter).setBackgroundResource(R.drawable.bg_take_vip_select)
                findViewById<TextView>(R.id.tv_yuan_month).setTextColor(resources.getColor(R.color.color_333333))
                findViewById<TextView>(R.id.tv_money_month).setTextColor(resources.getColor(R.color.color_333333))
                findViewById<ConstraintLayout>(R.id.cons_one_month).setBackgroundResource(R.drawable.bg_take_vip_select_no)
                if (vipPriceInfoList.isNotEmpty()) {
                    vipPriceInfo = vipPriceInfoList[vipLevel]
                }
            }
            2 -> {
                findViewById<TextView>(R.id.tv_yuan_year).setTextColor(resources.getColor(R.color.color_333333))
                findViewById<TextView>(R.id.tv_money_year).setTextColor(resources.getColor(R.color.color_333333))
                findViewById<ConstraintLayout>(R.id.cons_one_year).setBackgroundResource(R.drawable.bg_take_vip_select_no)
                findViewById<TextView>(R.id.tv_yuan_quarter).setTextColor(resources.getColor(R.color.color_333333))
                findViewById<TextView>(R.id.tv_money_quarter).setTextColor(resources.getColor(R.color.color_333333))
                findViewById<ConstraintLayout>(R.id.cons_one_quarter).setBackgroundResource(R.drawable.bg_take_vip_select_no)
                findViewById<TextView>(R.id.tv_yuan_month).setTextColor(resources.getColor(R.color.color_C84D00))
                findViewById<TextView>(R.id.tv_money_month).setTextColor(resources.getColor(R.color.color_C84D00))
                findViewById<ConstraintLayout>(R.id.cons_one_month).setBackgroundResource(R.drawable.bg_take_vip_select)
                if (vipPriceInfoList.isNotEmpty()) {
                    vipPriceInfo = vipPriceInfoList[vipLevel]
                }
            }
        }
        // Both show only for the year plan. The discount label uses INVISIBLE and keeps its space,
        // while the countdown row uses GONE and collapses.
        findViewById<TextView>(R.id.tv_discounts).visibility = (if(vipLevel == 0)View.VISIBLE else View.INVISIBLE)
        findViewById<LinearLayout>(R.id.linear_time_remaining).visibility = (if (vipLevel == 0) View.VISIBLE else View.GONE)
    }

    /**
     * Lays the comment cards out horizontally; the adapter stays empty until the membership basics
     * reply calls setData.
     */
    private fun initVipVoice() {
        findViewById<RecyclerView>(R.id.recycler_vip).layoutManager = LinearLayoutManager(this).apply { orientation = LinearLayoutManager.HORIZONTAL }
        vipAdapter = VipAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_vip).adapter = vipAdapter
    }

    /**
     * 设置用户实时支付
     */
    private fun setViewFlipper(listViewFlipper: List<Vip.UserPay>) {
        // A reload (the "vip" event) replaces the buyers shown before.
        findViewById<ViewFlipper>(R.id.view_flipper).removeAllViews()
        // Inflates one row per buyer, with nickname and time joined without a separator. Glide
        // loads the avatar and falls back to ic_mine_head on error.
        for (data in listViewFlipper) {
            val viewFlipper = layoutInflater.inflate(R.layout.layout_vip_view_flipper, null)
            val flipperText = viewFlipper.findViewById<TextView>(R.id.tv_flipper)
            val head = viewFlipper.findViewById<ImageView>(R.id.img_flipper_head)
            flipperText.text = data.nickname + data.time
            Glide.with(this).load(data.avatar).error(R.mipmap.ic_mine_head).into(head)
            findViewById<ViewFlipper>(R.id.view_flipper).addView(viewFlipper)
        }
        // Each row shows for 2000 ms before the next one; an empty list adds no rows but flipping
        // is still started.
        findViewById<ViewFlipper>(R.id.view_flipper).setFlipInterval(2000)
        findViewById<ViewFlipper>(R.id.view_flipper).startFlipping()
    }

    private fun clickPay() {
        // Until the price response has set vipPriceInfo and vipPriceType there is no plan to pay.
        if (vipPriceInfo == null || vipPriceType == null) {
            showToast("未获取到数据")
            return
        }
        // The body carries the plan type, the pay method type and a sign value. The reply goes to
        // handler as PAY_SUCCESS, and a failure shows the shared request-failed toast.
        val map =  httpBodyMap().apply{
            put("type",vipPriceInfo?.type.toString())
            put("pay_type",vipPriceType?.type.toString())
            put("sign", sign())
        }
        Log.d(TAG, "clickPay: map = " + map.toString())
        // Sent with MyApp.loginToken as the token, like the other three requests.
        OkhttpHelper.post(map, "https://api.example/api/v1/user/payVip", MyApp.loginToken, object : IHttpCallback {
            override fun onSuccess(data: Any?) {
                Log.d(TAG, "onSuccess:Pay_Vip data = " + data.toString() + " ")
                val message = Message()
                message.obj = data
                message.what = PAY_SUCCESS
                handler.sendMessage(message)
            }

            override fun onFailed(error: Any?) {
                Log.d(TAG, "onFailed: error = $error")
                handler.sendEmptyMessage(VIP_BASIC_FAILURE)
            }
        })
    }

    /**
     * 获取基本信息
     */
    private fun getVipBasicInfo() {
        // Only a sign value is sent; the membership basics come back as a JSON string through
        // VIP_BASIC_SUCCESS. Called at start and again on each "vip" bus event.
        val map = httpBodyMap().apply{
            put("sign",sign())
        }
        Log.d(TAG, "getVipBasicInfo: map = " + map.toString())
        OkhttpHelper.post(map, "https://api.example/api/v1/user/vip", MyApp.loginToken, object : IHttpCallback {
            override fun onSuccess(data: Any?) {
                Log.d(TAG, "onSuccess:Vip_Basics_Info data = " + data.toString() + " ")
                val message = Message()
                message.obj = data
                message.what = VIP_BASIC_SUCCESS
                handler.sendMessage(message)
            }

            override fun onFailed(error: Any?) {
                Log.d(TAG, "onFailed: error = $error")
                handler.sendEmptyMessage(VIP_BASIC_FAILURE)
            }
        })
    }

    /**
     * Refreshes the nickname and VIP state; on success the handler also stores the result in
     * MyApp.userData for the rest of the app.
     */
    private fun getUserInfo() {
        val map = httpBodyMap().apply{
            put("sign",sign())
        }
        Log.d(TAG, "getUserInfo: param = $map")
        OkhttpHelper.post(map, "https://api.example/api/v1/user/info", MyApp.loginToken, object : IHttpCallback {
            override fun onSuccess(data: Any?) {
                Log.d(TAG, "onSuccess:User_Info data = $data")
                val message = Message()
                message.obj = data
                message.what = USERINFO_SUCCESS
                handler.sendMessage(message)
            }
            override fun onFailed(error: Any?) {
                Log.d(TAG, "onFailed: error = $error")
                handler.sendEmptyMessage(VIP_BASIC_FAILURE)
            }
        })
    }

    /**
     * Fetches the plan entries and pay methods that clickPay needs; until this reply is handled,
     * clickPay only shows a toast.
     */
    private fun getVipPriceInfo() {
        val map = httpBodyMap().apply{
            put("sign",sign())
        }
        Log.d(TAG, "getVipPriceInfo: map = " + map.toString())
        OkhttpHelper.post(map, "https://api.example/api/v1/auth/vipPrice", MyApp.loginToken, object : IHttpCallback {
            override fun onSuccess(data: Any?) {
                Log.d(TAG, "onSuccess:Pay_Vip_Price data = " + data.toString() + " ")
                val message = Message()
                message.obj = data
                message.what = VIP_PRICE_SUCCESS
                handler.sendMessage(message)
            }

            override fun onFailed(error: Any?) {
                Log.d(TAG, "onFailed: error = $error")
                handler.sendEmptyMessage(VIP_BASIC_FAILURE)
            }
        })
    }
    private fun clickAgreement() {

    }

    /**
     * Message codes for handler; only their distinctness matters. Every request's onFailed sends
     * VIP_BASIC_FAILURE, so a failure of any of the four shows the same toast.
     */
    private val VIP_BASIC_SUCCESS = 20
    private  val VIP_BASIC_FAILURE = 21
    private val VIP_PRICE_SUCCESS = 30
    private val PAY_SUCCESS = 40
    private val USERINFO_SUCCESS = 50
    /**
     * Bound to the main Looper, so the parsing and view updates below run on the main thread
     * whichever thread the HTTP callbacks use. Each success branch first screens the raw body:
     * null or empty text, or text starting with "<html>" or "ErrorException", is treated as an
     * error rather than JSON.
     */
    private  val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == VIP_BASIC_SUCCESS) {
                try {
                    val vipBasicBean: Vip.VipBasicBean
                    val data = msg.obj
                    Log.d(TAG, "onSuccess: data = $data")
                    // An empty body ends the screen, and an HTML page or exception text is shown
                    // as it is and also ends it.
                    if (data == null || data == "") {
                        showToast("未获取到数据")
                        finish()
                    } else if (data.toString().startsWith("<html>") || data.toString().startsWith("ErrorException")) {
                        showToast(data.toString())
                        finish()
                    } else {
                        // The cast expects the callback to deliver a String; a wrong type or
                        // malformed JSON throws, and the catch below only logs it, leaving the
                        // views unchanged.
                        vipBasicBean = Gson().fromJson<Vip.VipBasicBean>(data as String, Vip.VipBasicBean::class.java)
                        if (vipBasicBean.code == 200) {
                            val vipBasicInfo = vipBasicBean.data
                            if (vipBasicInfo != null) {
                                val comment = vipBasicInfo.comment_list
                                val price = vipBasicInfo.price_list
                                val userPay = vipBasicInfo.user_pay_list
                                // Runs even when the price list is absent, so the buyer flipper is
                                // refreshed on every successful reply.
                                setViewFlipper(userPay)
                                // Positions 0, 1 and 2 fill the year, quarter and month cards.
                                // Each card shows the type text, the total money and a per-month
                                // figure; for example, a month_price of 30 is shown as ￥30/月.
                                if (price != null && price.isNotEmpty()) {
                                    yearPrice = price[0]
                                    findViewById<TextView>(R.id.tv_vip_one_year).text = price[0].type
                                    findViewById<TextView>(R.id.tv_money_year).text = price[0].money.toString()
                                    findViewById<TextView>(R.id.tv_specification_year).text = "￥" + price[0].month_price + "/月"
                                    quarterPrice = price[1]
                                    findViewById<TextView>(R.id.tv_vip_one_quarter).text = price[1].type
                                    findViewById<TextView>(R.id.tv_money_quarter).text = price[1].money.toString()
                                    findViewById<TextView>(R.id.tv_specification_quarter).text = "￥" + price[1].month_price + "/月"
                                    monthPrice = price[2]
                                    findViewById<TextView>(R.id.tv_vip_one_month).text = price[2].type
                                    findViewById<TextView>(R.id.tv_money_month).text = price[2].money.toString()
                                    findViewById<TextView>(R.id.tv_specification_month).text = "￥" + price[2].month_price + "/月"
                                }
                                // Only a non-empty comment list replaces the adapter data; an
                                // empty one leaves the earlier cards in place.
                                if (comment != null && comment.isNotEmpty()) {
                                    vipAdapter?.setData(comment)
                                }
                            }
                        } else {
                            showToast("数据请求失败")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "handleMessage: Exception = $e")
                }
            } else if (msg.what == VIP_BASIC_FAILURE) {
                showToast("数据请求失败")
            } else if (msg.what == VIP_PRICE_SUCCESS) {
                try {
                    val vipPriceBean: VipPrice.VipPriceBean
                    val data = msg.obj
                    Log.d(TAG, "onSuccess: data = $data")
                    // An empty price body ends the screen, as an empty membership body does, but
                    // with a different toast text.
                    if (data == null || data == "") {
                        showToast("当前音频没有详情介绍")
                        finish()
                    } else if (data.toString().startsWith("<html>") || data.toString().startsWith("ErrorException")) {
                        showToast(data.toString())
                        finish()
                    } else {
                        vipPriceBean = Gson().fromJson<VipPrice.VipPriceBean>(data as String, VipPrice.VipPriceBean::class.java)
                        if (vipPriceBean.code == 200) {
                            val priceData = vipPriceBean.data
                            if (priceData != null) {
                                // Both lists are replaced whole, so a later card tap or radio
                                // change reads the new entries.
                                vipPriceInfoList = priceData.info
                                vipPriceTypeList = priceData.pay_type
                                if (vipPriceInfoList.isNotEmpty()) {
                                    // The card chosen so far, the year by default. This is set
                                    // here because clickVipLevel ran before any prices had
                                    // arrived.
                                    vipPriceInfo = vipPriceInfoList[chooseVipLevel]
                                }
                                if (vipPriceTypeList.isNotEmpty()) {
                                    // The type of the radio button checked so far.
                                    vipPriceType = vipPriceTypeList[if (findViewById<RadioButton>(R.id.rb_pay_weixin).isChecked) 1 else 0]
                                    // The button labels come from the first two titles, so the
                                    // first button stands for entry 0 and the second for entry 1,
                                    // which matches the index chosen just above.
                                    findViewById<RadioButton>(R.id.rb_pay_zhifubao).text = vipPriceTypeList[0].title
                                    findViewById<RadioButton>(R.id.rb_pay_weixin).text = vipPriceTypeList[1].title
                                }
                            }
                        } else {
                            showToast("数据请求失败")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "handleMessage: Exception = $e")
                }
            } else if (msg.what == PAY_SUCCESS) {
                try {
                    val payBean: Pay.PayBean
                    val data = msg.obj
                    Log.d(TAG, "onSuccess: data = $data")
                    if (data == null || data == "") {
                        showToast("未获取到数据")
                        finish()
                    } else if (data.toString().startsWith("<html>") || data.toString().startsWith("ErrorException")) {
                        showToast(data.toString())
                        finish()
                    } else {
                        payBean = Gson().fromJson<Pay.PayBean>(data as String, Pay.PayBean::class.java)
                        // A code other than 200 shows the server's message. On 200 the payment
                        // URL and the whole payData are handed to the web view screen.
                        if (payBean.code == 200) {
                            val payData = payBean.data
                            val payment = payData.payment
                            val payUri = Uri.parse(payment)
                            Log.d(TAG, "handleMessage:payment =$payment ")
                            val intent = Intent(context, WebViewActivity::class.java)
                            intent.putExtra("url", payment)
                            intent.putExtra("payData", payData)
                            startActivity(intent)
                        } else {
                            showToast(payBean.msg)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "handleMessage: Exception = $e")
                }
            } else if (msg.what == USERINFO_SUCCESS) {
                try {
                    val userInfoBean: UserInfo.UserInfoBean
                    val data = msg.obj
                    // Unlike the other branches, an empty or HTML body here only shows a toast and
                    // returns without finishing the screen, and the ErrorException prefix is not
                    // checked.
                    if(data==null||data==""){
                        showToast("当前没有数据")
                        return
                    }
                    if(data.toString().startsWith("<html>")){
                        showToast("获取失败，请稍后重试")
                        return
                    }
                    userInfoBean = Gson().fromJson<UserInfo.UserInfoBean>(data as String, UserInfo.UserInfoBean::class.java)
                    // A code other than 200 is passed over with no toast, leaving the name and VIP
                    // styling as they were.
                    if (userInfoBean.code == 200) {
                        val userData = userInfoBean.data
                        // Writes the new data to the app-wide MyApp.userData, even when it is
                        // null.
                        MyApp.userData = userData
                        userData?.apply {
                            val userInfo = user_info
                            val vipInfo = vip_info
                            findViewById<TextView>(R.id.tv_vip_user_name).text = userInfo.nickname
                            // A null vip_info means no membership and gives the non-VIP look.
                            // Otherwise tv_user_vip_level gets the expiry day after the 有效期至
                            // prefix before the VIP look is applied.
                            if (vipInfo == null) {
                                setVipInfoViewStatus(false)
                            } else {
                                findViewById<TextView>(R.id.tv_user_vip_level).text = "有效期至" + vipInfo.e_time_day
                                setVipInfoViewStatus(true)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "handleMessage: Exception = $e")
                }

            }
        }
    }
}
