/*
 * Shows the details of one audio item, identified by bannerId from the launching Intent, and lets
 * the user collect it, share it or start playback. getIntentAr picks the id and calls getData,
 * which posts a signed request; its callback wraps the reply in a Message for handler. The handler
 * parses the JSON on the main looper, fills the views, styles the play button and records detail
 * and isNeedVip. Collecting and the VIP check work the same way: addToCollect and getUserInfo post
 * results back as ADD_COLLECTION_SUCCESS or USER_INFO_SUCCESS. A successful collection calls
 * getData again to refresh the icon, while the user info reply decides whether PlayingActivity
 * opens.
 */
package com.ty.qingsong.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.adapter.DetailUserAdapter
import com.ty.qingsong.base.BaseActivity
import com.ty.qingsong.entity.Collection
import com.ty.qingsong.entity.DetailBean
import com.ty.qingsong.entity.Home
import com.ty.qingsong.entity.HomeLevel
import com.ty.qingsong.entity.UserInfo
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.sign
import com.ty.qingsong.livedatabus.LiveDataBus
import com.ty.qingsong.livedatabus.event.EVENT_DETAIL
import com.ty.qingsong.third.alionekey.OneKeyLoginHelper
import com.ty.qingsong.third.weichat.shareText
import com.ty.qingsong.util.showToVip
import com.ty.qingsong.util.showToast
import com.ty.qingsong.widget.DetailSharePopup
import org.json.JSONObject

class DetailActivity : BaseActivity(), View.OnClickListener {


    /**
     * Message codes that tell handler which reply it holds; LOAD_FAILURE is sent by the failure
     * callback of every request, not only the detail load.
     */
    private val LOAD_SUCCESS = 0
    private val LOAD_FAILURE = 1

    /**
     * Only ADD_COLLECTION_SUCCESS is sent by addToCollect; a failed collection request arrives as
     * LOAD_FAILURE.
     */
    private val ADD_COLLECTION_SUCCESS = 20
    private val ADD_COLLECTION_FAILURE = 21

    /**
     * Sent by getUserInfo, which play() calls only when isNeedVip is true.
     */
    private val USER_INFO_SUCCESS = 30

    private var pictureAdapter: DetailUserAdapter? = null
    private var listPictures: List<String> = arrayListOf()
    /**
     * Stays 0 until getIntentAr reads it from the Intent; it goes into the detail and collection
     * requests and into the PlayingActivity extras.
     */
    private var bannerId: Int = 0
    /**
     * Set by the LOAD_SUCCESS branch from the item's VIP flag and the cached VIP status; when
     * true, play() fetches user info first instead of launching playback.
     */
    private var isNeedVip: Boolean = false
    /**
     * Last parsed detail data, null until a detail reply has been handled; passed to
     * PlayingActivity as "detail_data".
     */
    private var detail: DetailBean.Data? = null

    override fun getLayoutResId(): Int {
        return R.layout.activity_detail
    }


    /**
     * The order matters here: the adapter is created before getIntentAr starts the request, so the
     * listener list has a target when the reply arrives.
     */
    override fun initView() {
        initImmersionbar(false)
        findViewById<ImageView>(R.id.img_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_collect).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_share).setOnClickListener(this)
        findViewById<Button>(R.id.btn_play).setOnClickListener(this)
        // The share icon is hidden, so share() runs only if this view is made visible again.
        findViewById<ImageView>(R.id.img_share).visibility = View.GONE

        // The empty-state layout stays up until a detail reply has been parsed; the LOAD_SUCCESS
        // branch hides it.
        findViewById<View>(R.id.layout_no_data).visibility = View.VISIBLE
        initUserPictureInfo()
        getIntentAr()

        // Every EVENT_DETAIL event reloads the detail, and any exception from getData is logged
        // rather than thrown.
        LiveDataBus.with(EVENT_DETAIL)
            .observeForever(this) {
                Log.d(TAG, "收到一条普通事件消息 ：" + it)
                try {
                    getData()
                } catch (e: Exception) {
                    Log.e(TAG, "initView: Exception = $e")
                }
            }

    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: ")
    }

    /**
     * Collect, share and play all require MyApp.isLogin; without it one-key login starts and the
     * tapped action is not run.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_back -> finish()
            R.id.img_collect -> {
                if (MyApp.isLogin) addToCollect() else OneKeyLoginHelper.oneKeyLogin(this@DetailActivity)
            }
            R.id.img_share -> {
                if (MyApp.isLogin) share() else OneKeyLoginHelper.oneKeyLogin(this@DetailActivity)
            }
            R.id.btn_play -> {
                if (MyApp.isLogin) play() else OneKeyLoginHelper.oneKeyLogin(this@DetailActivity)
            }
        }
    }
    /**
     * Bound to the main looper, so handleMessage, and with it all view updates, runs on the UI
     * thread whatever thread the HTTP callback uses.
     */
    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // An empty body, or a reply starting with "<html>" or "ErrorException", shows a toast
            // and closes the screen. Any other reply is parsed as JSON.
            if (msg.what == LOAD_SUCCESS) {//详情返回
                try {
                    val data = msg.obj
                    Log.d(TAG, "onSuccess: data = $data")
                    if (data == null || data == "") {
                        showToast("当前音频没有详情介绍")
                        finish()
                        return
                    } else if (data.toString().startsWith("<html>") || data.toString().startsWith("ErrorException")) {
                        showToast(data.toString())
                        finish()
                        return
                    }
                    // Malformed JSON throws here and is caught below, which skips the hide step,
                    // so the empty-state layout stays visible.
                    val detailBean =
                        Gson().fromJson<DetailBean.DetailBean>(data as String, DetailBean.DetailBean::class.java)
                    if (detailBean.code == 200) {
                        Log.d(TAG, "handleMessage: ")
                        val data = detailBean.data
                        if (data != null) {
                            findViewById<TextView>(R.id.tv_detail_name).text = data.title
                            findViewById<TextView>(R.id.tv_detail_time).text = data.duration
                            findViewById<TextView>(R.id.tv_detail_describe).text = data.explain
                            findViewById<TextView>(R.id.tv_listener_number).text = data.listener_number.toString() + "人在听"

                            Log.d(TAG, "onSuccess: data = " + data.img)
                            Glide.with(context).load(data.img).into(findViewById(R.id.img_bg))
                            Log.d(TAG, "onSuccess: data = " + data.listener_List)
                            pictureAdapter?.setData(data.listener_List)
                            detail = data
                            val btnPlay = findViewById<Button>(R.id.btn_play)
                            // For a VIP-only item, play is enabled only when the cached
                            // MyApp.userData has vip_end_status 1. A missing vip_info or any other
                            // status shows the join label and sets isNeedVip.
                            if (data.is_vip_exclusive == 1) {//需要是vip才有权限播放
                                val userData = MyApp.userData
                                Log.d(TAG, "handleMessage:userData " + userData?.toString() + " ")
                                if (userData?.vip_info != null) {
                                    val vipInfo = userData.vip_info
                                    Log.d(TAG, "handleMessage:vipInfo =" + vipInfo + " ")
                                    if (vipInfo != null && vipInfo.vip_end_status == 1) {
                                        btnPlay.setBackgroundResource(R.mipmap.ic_detail_play)
                                        btnPlay.text = "播放"
                                        btnPlay.setTextColor(btnPlay.resources.getColor(R.color.color_white))
                                    } else {//过期
                                        btnPlay.setBackgroundResource(R.mipmap.ic_detail_play_vip)
                                        btnPlay.text = "加入会员专享"
                                        isNeedVip = true
                                        btnPlay.setTextColor(btnPlay.resources.getColor(R.color.color_333333))
                                    }
                                } else {
                                    btnPlay.setBackgroundResource(R.mipmap.ic_detail_play_vip)
                                    btnPlay.text = "加入会员专享"
                                    isNeedVip = true
                                    btnPlay.setTextColor(btnPlay.resources.getColor(R.color.color_333333))
                                }
                            } else {
                                isNeedVip = false
                                btnPlay.setBackgroundResource(R.mipmap.ic_detail_play)
                                btnPlay.text = "播放"
                                btnPlay.setTextColor(btnPlay.resources.getColor(R.color.color_white))
                            }

                            // A collection_status of 1 shows the collected icon and 2 the
                            // uncollected one; any other value leaves the icon unchanged.
                            val img_collect = findViewById<ImageView>(R.id.img_collect)
                            when (data.collection_status) {
                                1 ->
                                    img_collect.setImageResource(R.mipmap.ic_detail_collected)
                                2 -> img_collect.setImageResource(R.mipmap.ic_detail_collect_no)
                            }
                        }
                    }
                    // Reached whenever parsing did not throw, even when code is not 200, so the
                    // empty state is hidden without any data being filled in.
                    findViewById<View>(R.id.layout_no_data).visibility = View.GONE
                } catch (e: Exception) {
                    Log.d(TAG, "handleMessage: Exception = $e ")
                }
            } else if (msg.what == ADD_COLLECTION_SUCCESS) {
                try {
                    val data = msg.obj
                    val jsonObject = JSONObject(data.toString())
                    val message = jsonObject.get("msg").toString()
                    if (jsonObject["code"] as Int == 200) {
                        getData()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "handleMessage: Exception = $e ")
                }
            } else if (msg.what == LOAD_FAILURE) {
                showToast("数据请求失败")
            } else if (msg.what == USER_INFO_SUCCESS) {//获取用户信息
                try {
                    val data = msg.obj
                    if (data == null || data == "") {
                        showToast("当前没有数据")
                        return
                    } else if (data.toString().startsWith("<html>")) {
                        showToast("获取失败，请稍后重试")
                        return
                    }
                    val userInfoBean = Gson().fromJson(data as String, UserInfo.UserInfoBean::class.java)
                    if (userInfoBean.code == 200) {
                        val userData = userInfoBean.data
                        MyApp.userData = userData
                        //判断是否vip
                        val vipInfo = userData.vip_info
                        if (vipInfo == null) {
                            //到达会员页面
                            showToVip(this@DetailActivity)
                        } else {
                            val vipStatus = vipInfo.vip_end_status
                            if (vipStatus == 1) {
                                //可播放
                                val intent = Intent(this@DetailActivity, PlayingActivity::class.java)
                                Log.d(TAG, "play: detail =$detail")
                                intent.putExtra("detail_data", detail)
                                intent.putExtra("bannerId", bannerId)
                                startActivity(intent)
                            } else {
                                //过期
                                showToast("您的会员已到期")
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "handleMessage: Exception = $e")
                }
            }
        }
    }


    /**
     * The "come" extra selects which serializable extra and which type carry the id. For example,
     * come = "level" reads "level_detail" as HomeLevel.Data and takes its id. Both "all" and
     * "collectionvoice" use the key "banner_detail", but with different types. A missing or
     * unknown value shows a toast and sends no request.
     */
    private fun getIntentAr() {
        val come = intent.getStringExtra("come")
        if (TextUtils.equals("all", come)) {//全部音频列表详情
            val banner = intent.getSerializableExtra("banner_detail") as Home.Banner
            bannerId = banner.id
        } else if (TextUtils.equals("level", come)) {//首页各个等级的详情
            val level = intent.getSerializableExtra("level_detail") as HomeLevel.Data
            bannerId = level.id

        } else if (TextUtils.equals("collectionvoice", come)) {//收藏的音频的详情
            val dateList = intent.getSerializableExtra("banner_detail") as Collection.DateList
            Log.d(TAG, "getIntentAr:dateList $dateList ")
            bannerId = dateList.banner_id
        } else {
            showToast("数据详情出错")
            findViewById<View>(R.id.layout_no_data).visibility = View.VISIBLE
            return
        }
        getData()
    }

    /**
     * Sets up a horizontal list that receives listener_List from each detail reply.
     */
    private fun initUserPictureInfo() {

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = (LinearLayoutManager.HORIZONTAL)
        findViewById<RecyclerView>(R.id.recycler_user_picture).layoutManager = linearLayoutManager
        pictureAdapter = DetailUserAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_user_picture).adapter = pictureAdapter

        initBannerView()

    }

    private fun initBannerView() {
    }


    /**
     * Sends the item id with type 1. sign is put last, so the map passed to sign already holds id
     * and type. The reply reaches handler as ADD_COLLECTION_SUCCESS.
     */
    private fun addToCollect() {
        val httpBodyMap = httpBodyMap()
        httpBodyMap["id"] = bannerId
        httpBodyMap["type"] = 1
        httpBodyMap["sign"] = sign(httpBodyMap)
        Log.d(TAG, "addToCollect: map = $httpBodyMap")
        OkhttpHelper.post(
            httpBodyMap,
            "https://api.app.example/api/v1/user/setCollection",
            MyApp.loginToken,
            object : IHttpCallback {

                // The raw reply goes into the Message unchanged; parsing happens only in handler
                // on the main looper.
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess:Collection_Add data = $data ")
                    val message = Message()
                    message.obj = data
                    message.what = ADD_COLLECTION_SUCCESS
                    handler.sendMessage(message)
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    handler.sendEmptyMessage(LOAD_FAILURE)
                }
            })
    }

    /**
     * Builds the share popup with one listener per target and shows it; the WeChat listener calls
     * shareText.
     */
    private fun share() {
        val detailSharePopupWindowBuilder =
            DetailSharePopup.DetailSharePopupWindowBuilder.init(this)
                .setWeiChatListener {
                    shareText("changqqqqq")
                }.setPyqListener {

                }.setQQListener {

                }.setMoreListener {

                }
        detailSharePopupWindowBuilder.build().show()
    }

    /**
     * When isNeedVip is true, the launch decision moves to the USER_INFO_SUCCESS branch after a
     * fresh user info fetch. Otherwise PlayingActivity starts at once with the current detail and
     * bannerId.
     */
    private fun play() {
        if (isNeedVip) {
            getUserInfo()
        } else {
            val intent = Intent(this, PlayingActivity::class.java)
            Log.d(TAG, "play: detail =$detail")
            intent.putExtra("detail_data", detail)
            intent.putExtra("bannerId", bannerId)
            startActivity(intent)
        }
    }

    /**
     * Called from getIntentAr, from the EVENT_DETAIL observer and after a successful collection.
     * Each call re-renders the whole screen from the reply in the LOAD_SUCCESS branch.
     */
    private fun getData() {
        val map = httpBodyMap()
        // id goes in before sign, because sign is computed from the map as it stands.
        map["id"] = bannerId
        map["sign"] = sign(map)
        Log.d(TAG, "Detail_Url: map = $map")
        OkhttpHelper.post(
            map,
            "https://api.app.example/api/v1/whole/bannerInfo",
            MyApp.loginToken,
            object : IHttpCallback {

                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess:Detail_Url data = $data ")
                    val message = Message()
                    message.obj = data
                    message.what = LOAD_SUCCESS
                    handler.sendMessage(message)
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    handler.sendEmptyMessage(LOAD_FAILURE)
                }
            })
    }

    /**
     * The body carries only the sign value; the request is sent with MyApp.loginToken like the
     * others, and the reply goes to the USER_INFO_SUCCESS branch.
     */
    private fun getUserInfo() {
        val map = httpBodyMap()
        map["sign"] = sign(map)
        Log.d(TAG, "getUserInfo: param = $map")
        OkhttpHelper.post(
            map,
            "https://api.app.example/api/v1/user/info",
            MyApp.loginToken,
            object : IHttpCallback {

                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess:User_Info data = $data")
                    val message = Message()
                    message.obj = data
                    message.what = USER_INFO_SUCCESS
                    handler.sendMessage(message)
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    handler.sendEmptyMessage(LOAD_FAILURE)
                }
            })
    }


}
