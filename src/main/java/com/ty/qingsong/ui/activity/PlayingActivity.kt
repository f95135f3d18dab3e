/*
 * Plays one audio item over a full-screen background image and drives its on-screen controls.
 * initView reads the item from the intent, wires the buttons and a tap-or-swipe handler on the
 * background, prepares and starts the player, then fetches a list of background images. A
 * main-looper Handler carries detail-refresh results and also runs the delayed auto-hide of the
 * control bars. A Timer polls the player to move the seek bar and record currentPlayPosition,
 * while seekToCurrentPosition keeps the spot the play button resumes from. Collecting and sharing
 * require a logged-in user, and a successful collect refetches the detail so the collect icon
 * follows the server.
 */
package com.ty.qingsong.ui.activity

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.base.BaseActivity
import com.ty.qingsong.entity.DetailBean
import com.ty.qingsong.entity.Playing
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.mp3Url
import com.ty.qingsong.http.sign
import com.ty.qingsong.livedatabus.LiveDataBus
import com.ty.qingsong.livedatabus.event.EVENT_DETAIL
import com.ty.qingsong.third.alionekey.OneKeyLoginHelper
import com.ty.qingsong.third.weichat.shareLinkToWechat
import com.ty.qingsong.util.video.AudioSampleVideo
import com.ty.qingsong.util.shareTextTo
import com.ty.qingsong.util.showToast
import com.ty.qingsong.widget.DetailSharePopup
import org.json.JSONObject
import java.util.Random
import java.util.Timer
import java.util.TimerTask

/**
 * 播放页面
 */
class PlayingActivity : BaseActivity(), View.OnClickListener {
    /**
     * Background image URLs filled by getData, in server order; switchPicture picks among them by
     * index.
     */
    private val list = mutableListOf<String>()
    /**
     * Item passed in by the caller; initView dereferences its collection_status, url and id with
     * !!, so the intent must carry all three.
     */
    private var detail_data: DetailBean.Data? = null
    /**
     * Item id sent to the collect and detail requests; it is 0 when the intent has no "bannerId"
     * extra.
     */
    private var bannerId = 0
    /**
     * Millisecond position the play button resumes from; written when the button pauses playback
     * and when a seek-bar drag ends.
     */
    private var seekToCurrentPosition=0
    // 是否显示控件布局
    private var isViewShow = true
    /**
     * Index into list of the image now shown; it starts at 0, which matches getData loading
     * list[0] first.
     */
    private var indexBg = 0
    /**
     * Raw screen coordinates of the last ACTION_DOWN on the background, compared on ACTION_UP to
     * tell a tap from a swipe.
     */
    private var x = 0F
    private var y = 0F
    /**
     * Set when the player reports completion, so the next audioToggle restarts from zero instead
     * of resuming.
     */
    private var isPlayCompletion=false
    private var mTimer: Timer? = null
    /**
     * Last position seen by the timer or set by a seek; onResume restores it after onPause has
     * released the player.
     */
    private var currentPlayPosition=0
    // True while the user drags the seek bar, so that the timer leaves the bar alone.
    @Volatile
    private var isTracking = false
    override fun getLayoutResId(): Int {
        return R.layout.activity_playing
    }

    /**
     * Order matters: the intent extra must be read before the collect icon, title and audio URL
     * use detail_data, and the 3-second auto-hide is armed before the user can touch anything.
     */
    override fun initView() {
        initImmersionbar(false)
        getIntentExtra()
        initGuide()
        findViewById<ImageView>(R.id.img_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_collect).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_share).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.linear_tips).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_play).setOnClickListener(this)
        showCollectionStatus(detail_data?.collection_status!!)
        handler.postDelayed(runnable, 3000)
        findViewById<ImageView>(R.id.img_bg).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    x = event.rawX
                    y = event.rawY
                    Log.d(TAG, "initView: ACTION_DOWN x = $x  y = $y")
                }
                MotionEvent.ACTION_UP -> {

                    // A tap is a press and release that moved less than 10 px on both axes; it
                    // flips the control bars, and showing them arms a fresh 3-second hide.
                    if (Math.abs(event.rawX - x) < 10f && Math.abs(event.rawY - y) < 10f) {
                        if (isViewShow) {
                            isViewShow = false
                            setAllViewVisible(isViewShow)
                        } else {
                            isViewShow = true
                            setAllViewVisible(isViewShow)
                            resetViewVisible()
                        }
                        Log.d(TAG, "initView: click ")
                    } else {
                        Log.d(TAG, "initView: switchPicture")
                        // The dominant axis decides the gesture. For a press at (100,200) and a
                        // release at (104,150): dx=4 and dy=-50, so |dy|-|dx|=46>0 with dy<=0,
                        // which is an upward swipe and switches the picture. Horizontal swipes do
                        // nothing.
                        if (event.rawX - x<=0 && Math.abs(event.rawY - y)>=0 && (Math.abs(event.rawX - x)-Math.abs(event.rawY - y)>0)){
                            // 向左滑动
                        }else if (Math.abs(event.rawX - x)>=0 && event.rawY - y<=0  && (Math.abs(event.rawY - y)-Math.abs(event.rawX - x)>0)){
                            switchPicture()
                            // 向上滑动
                        }else if (event.rawX - x>=0 && Math.abs(event.rawY - y)>=0 && (Math.abs(event.rawX - x)-Math.abs(event.rawY - y)>0)){
                            // 向右滑动
                        }else if (Math.abs(event.rawX - x)>=0 && event.rawY - y>=0  && (Math.abs(event.rawY - y)-Math.abs(event.rawX - x)>0)){
                            switchPicture()
                            // 向下滑动
                        }
                    }
                }
            }
            // Returning true consumes the whole gesture, so ACTION_UP is delivered to this
            // listener after ACTION_DOWN.
            return@setOnTouchListener true
        }
        findViewById<TextView>(R.id.tv_title).text =
            detail_data?.title
        // Playback starts before the image list arrives, so the first background is the item's own
        // image set in getIntentExtra.
        audioPrepare(mp3Url(detail_data?.url!!, detail_data?.id!!))
        getData()
    }

    private fun initGuide() {
        findViewById<LinearLayout>(R.id.linear_tips).visibility = View.GONE
    }

    /**
     * The auto-hide callback and the timer are both stopped before the player is released, so
     * neither touches the player or views once the activity is gone.
     */
    override fun onDestroy() {
        handler.removeCallbacks(runnable)
        cancelTimer()
        findViewById<AudioSampleVideo>(R.id.gsy_video_player).release()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        val player = findViewById<AudioSampleVideo>(R.id.gsy_video_player)
        // onPause released the player: coming back, the same audio starts again where it was.
        if (player.currentState == GSYVideoView.CURRENT_STATE_NORMAL) {
            player.setCurrentPosition(currentPlayPosition)
            audioToggle()
        } else {
            player.onVideoResume()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing and then releasing means a return through onResume finds the player in its
        // normal state and rebuilds playback.
        findViewById<AudioSampleVideo>(R.id.gsy_video_player).onVideoPause()
        findViewById<AudioSampleVideo>(R.id.gsy_video_player).release()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_back -> {
                finish()
            }
            R.id.img_collect -> {
                // Collect and share both fall back to one-key login when no user is logged in; the
                // requested action is not retried afterwards.
                if (MyApp.isLogin) {
                    addToCollect()
                } else{
                    OneKeyLoginHelper.oneKeyLogin(this)
                }
            }
            R.id.img_share -> {
                if (MyApp.isLogin) {
                    share()
                } else{
                    OneKeyLoginHelper.oneKeyLogin(this)
                }
            }
            R.id.linear_tips -> {
                findViewById<LinearLayout>(R.id.linear_tips).visibility = View.GONE
            }
            R.id.img_play -> {
                showPlayStatusView()
            }
        }
    }

    private fun getIntentExtra() {
        // The cast fails with an exception if the extra is missing or of another type, so callers
        // must always pass "detail_data".
        detail_data = intent.getSerializableExtra("detail_data") as DetailBean.Data
        bannerId = intent.getIntExtra("bannerId", 0)
        Glide.with(this).load(detail_data?.img)
            .into(findViewById(R.id.img_bg))
    }

    private fun showPlayStatusView() {
        Log.d(
            TAG,
            "showPlayStatusView: mCurrentState = ${findViewById<AudioSampleVideo>(R.id.gsy_video_player).currentState}"
        )
        // Handles the play button itself rather than through audioToggle: from pause it seeks to
        // the saved position and resumes; while playing or after completion it pauses, saves the
        // position and cancels the auto-hide so the controls stay visible. Other states only log.
        when (findViewById<AudioSampleVideo>(R.id.gsy_video_player).currentState) {
            GSYVideoView.CURRENT_STATE_PAUSE ->{
                findViewById<ImageView>(R.id.img_play).setImageResource(R.mipmap.ic_play_pause)
                findViewById<AudioSampleVideo>(R.id.gsy_video_player).setCurrentPosition(seekToCurrentPosition)
                findViewById<AudioSampleVideo>(R.id.gsy_video_player).onVideoResume()
                resetViewVisible()
                Log.d(TAG, "showPlayStatusView: seekToCurrentPosition = $seekToCurrentPosition")
            }
            GSYVideoView.CURRENT_STATE_PLAYING,
            GSYVideoView.CURRENT_STATE_AUTO_COMPLETE -> {
                findViewById<ImageView>(R.id.img_play).setImageResource(R.mipmap.ic_play_hypnosis)
                findViewById<AudioSampleVideo>(R.id.gsy_video_player).onVideoPause()
                // Saved so the next press of the play button resumes from exactly here.
                seekToCurrentPosition =  findViewById<AudioSampleVideo>(R.id.gsy_video_player).currentPositionWhenPlaying.toInt()
                handler.removeCallbacks(runnable)
                Log.d(TAG, "showPlayStatusView: seekToCurrentPosition = $seekToCurrentPosition")
            }
            else->{
                Log.d(TAG, "showPlayStatusView: seekToCurrentPosition = $seekToCurrentPosition")
            }
        }
    }

    /**
     * Restarts the 3-second countdown after which runnable hides the controls; removing first
     * keeps only one countdown pending.
     */
    private fun resetViewVisible() {
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, 3000)
    }

    /**
     * The bar, the progress area and the title are shown or hidden together; the parameter
     * defaults to hiding.
     */
    private fun setAllViewVisible(isShow: Boolean = false) {
        findViewById<LinearLayout>(R.id.linear_bar).visibility =
            if (isShow) View.VISIBLE else View.GONE
        findViewById<ConstraintLayout>(R.id.cons_progress).visibility =
            if (isShow) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_title).visibility =
            if (isShow) View.VISIBLE else View.GONE
    }

    private fun showCollectionStatus(collection_status: Int) {
        val imgCollect = findViewById<ImageView>(R.id.img_collect)
        // Server status 1 shows the collected icon and 2 the uncollected one; any other value
        // leaves the icon as it was.
        when (collection_status) {
            1 -> {
                imgCollect.setImageResource(R.mipmap.ic_detail_collected)
            }
            2 -> {
                imgCollect.setImageResource(R.mipmap.ic_detail_collect_no)
            }
        }
    }

    /**
     * 收藏----添加
     */
    private fun addToCollect() {
        val map = httpBodyMap()
        map.put("id", bannerId)
        map.put("type", 1)
        // The right side runs first, so the signature covers only id and type plus the httpBodyMap
        // entries, not the "sign" key itself.
        map["sign"] = sign(map)
        Log.d(TAG, "Collection_Add: map = $map")
        OkhttpHelper.post(
            map,
            "https://api.example/api/v1/user/setCollection",
            MyApp.loginToken,
            object : IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(
                        TAG,
                        "onSuccess:Collection_Add data = ${data} "
                    )
                   // Handling moves to the main looper because the success path updates views
                   // through getDetailData's result.
                   handler.post{
                       try {
                           val jsonObject = JSONObject("$data")
                           val msg = jsonObject.get("msg").toString()
                           val code = jsonObject.get("code")
                           // A code of any type other than Int makes this cast throw, and the
                           // catch below only logs it.
                           if (code as Int == 200) {
                               // Notifies other listeners of EVENT_DETAIL with an empty payload,
                               // then refetches the detail so the collect icon shows the new
                               // status.
                               LiveDataBus.send(EVENT_DETAIL, "")
                               getDetailData()
                           }
                       } catch (e: Exception) {
                           Log.e(TAG, "onSuccess: Collection_Add Exception = $e")
                       }
                   }
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                }

            })
    }

    /**
     *分享
     */
    private fun share() {
        // Each target shares only the item title: two chat scenes through the WeChat SDK, the QQ
        // package through a text share, and a generic chooser for "more".
        DetailSharePopup.DetailSharePopupWindowBuilder.init(this)
            .setWeiChatListener {
                shareLinkToWechat(detail_data?.title, SendMessageToWX.Req.WXSceneSession)
            }
            .setPyqListener {
                shareLinkToWechat(detail_data?.title, SendMessageToWX.Req.WXSceneTimeline)
            }
            .setQQListener {
                shareTextTo(this, detail_data?.title, "com.tencent.mobileqq", "QQ")
            }
            .setMoreListener {
                shareTextTo(this, detail_data?.title)
            }.build()
            .show()
    }

    /**
     * 切换背景图片
     */
    private fun switchPicture() {
        // 只有一张图片时无法换成另一张
        if (list.size > 1) {
            // 随机数
            var num=0
            val random = Random()
             // 生成一个随机数
            do {
                // Redrawn until it differs from the current index; with three images and indexBg
                // 0, only 1 or 2 is accepted, each with equal chance.
                num = random.nextInt(list.size)
                Log.d(TAG, "switchPicture: num = $num")

            } while (num==indexBg) // 如果生成的随机数等于当前背景的下标，则重新生成

            indexBg = num
            Glide.with(context).load(list[indexBg]).into(findViewById(R.id.img_bg))
        }
    }

    /**
     * 音频播放
     *path String
     */
    private fun audioPrepare(path: String) {
        Log.d(TAG, "audioPrepare:path = $path ")
         // Builds the player options with looping and no play-while-caching. The callback set on
         // the player further down is set later, so it is the last listener installed on it.
         GSYVideoOptionBuilder()
            .setUrl(path)
            .setLooping(true)
            .setLockLand(false)
            .setCacheWithPlay(false)
            .setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onPrepared(url: String?, vararg objects: Any?) {
                    findViewById<TextView>(R.id.tv_end).text = formatDuration(findViewById<AudioSampleVideo>(R.id.gsy_video_player).duration.toInt())
                    // Seek bar units are milliseconds: a 125000 ms track gives max 125000, and
                    // progress maps straight to a player position.
                    findViewById<SeekBar>(R.id.seek_bar).max = findViewById<AudioSampleVideo>(R.id.gsy_video_player).duration.toInt()
                    isPlayCompletion=false // 代表还没结束
                    Log.d(TAG, "onPrepared:duration = ${findViewById<AudioSampleVideo>(R.id.gsy_video_player).currentPositionWhenPlaying} ")
                    Log.d(TAG, "onPrepared:total = ${formatDuration(findViewById<AudioSampleVideo>(R.id.gsy_video_player).duration.toInt())} ")
                }
                override fun onAutoComplete(url: String?, vararg objects: Any?) {
                    super.onAutoComplete(url, *objects)
                    Log.d(TAG, "onAutoComplete: ")
                    audioRestart()
                }
            }).build(findViewById<AudioSampleVideo>(R.id.gsy_video_player))

        findViewById<AudioSampleVideo>(R.id.gsy_video_player).apply {
            isLooping = true
            isLockLand = false
            // This listener marks completion and then toggles; since the player is no longer
            // playing, audioToggle sees isPlayCompletion and calls audioRestart.
            setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onPrepared(url: String?, vararg objects: Any?) {
                    this@PlayingActivity.findViewById<TextView>(R.id.tv_end).text = formatDuration(this@PlayingActivity.findViewById<AudioSampleVideo>(R.id.gsy_video_player).duration.toInt())
                    this@PlayingActivity.findViewById<SeekBar>(R.id.seek_bar).max = this@PlayingActivity.findViewById<AudioSampleVideo>(R.id.gsy_video_player).duration.toInt()
                    isPlayCompletion=false // 代表还没结束
                    Log.d(TAG, "onPrepared:duration = ${this@PlayingActivity.findViewById<AudioSampleVideo>(R.id.gsy_video_player).currentPositionWhenPlaying} ")
                    Log.d(TAG, "onPrepared:total = ${formatDuration(this@PlayingActivity.findViewById<AudioSampleVideo>(R.id.gsy_video_player).duration.toInt())} ")
                }

                override fun onAutoComplete(url: String?, vararg objects: Any?) {
                    super.onAutoComplete(url, *objects)
                    Log.d(TAG, "onAutoComplete: ")
                    isPlayCompletion=true // 代表播放完毕
                    audioToggle()
                }
            })
            // Sets the source on the player itself; the false argument disables caching, matching
            // the builder's setCacheWithPlay(false).
            setUp(path, false, "")
        }
        // Starts playback right away, since the player has only been set up at this point.
        audioToggle()
        findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Runs for timer updates and for user drags alike, so the elapsed label follows
                // the thumb while dragging.
                findViewById<TextView>(R.id.tv_start).text = formatDuration(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isTracking = true
                // Stops the auto-hide so the controls stay up for the whole drag;
                // onStopTrackingTouch arms it again.
                handler.removeCallbacks(runnable)
            }

            // Seeks only on release, not while dragging. The position is saved so that resuming
            // from pause continues from here; it is taken before the timer may write the bar again.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Progress is read before clearing isTracking, because after that the timer may
                // overwrite the bar with the old playing position.
                val progress = seekBar!!.progress
                isTracking = false
                findViewById<AudioSampleVideo>(R.id.gsy_video_player).seekTo(progress.toLong())
                seekToCurrentPosition = progress
                currentPlayPosition = progress
                Log.d(TAG, "onStopTrackingTouch: status = ${findViewById<AudioSampleVideo>(R.id.gsy_video_player).currentState}")
                Log.d(TAG, "onStopTrackingTouch: seekToCurrentPosition $seekToCurrentPosition")
                Log.d(TAG, "onStopTrackingTouch: 当前位置 ${seekBar.progress}")
                Log.d(TAG, "onPrepared:当前位置 duration = ${findViewById<AudioSampleVideo>(R.id.gsy_video_player).currentPositionWhenPlaying} ")
                resetViewVisible()
            }
        })
    }

    /**
     * 将 Int 类型的毫秒时长转换为包含分钟和秒的时间字符串
     *duration
     */
    private fun formatDuration(duration: Int): String {
        // Integer division drops the remainder: 125999 ms becomes 125 s, then 2 minutes and 5
        // seconds, formatted "02:05".
        val durationInSeconds = duration / 1000// 将毫秒转换为秒
        val minutes = durationInSeconds / 60 // 计算分钟数
        val seconds = durationInSeconds % 60 // 计算秒数
        // Only values below 10 are padded, so 100 minutes or more show all their digits, as in
        // "100:00".
        val formattedMinutes = if (minutes < 10) "0$minutes" else "$minutes" // 格式化分钟数
        val formattedSeconds = if (seconds < 10) "0$seconds" else "$seconds" // 格式化秒数
        return "$formattedMinutes:$formattedSeconds" // 返回格式化后的时间字符串
    }

    /**
     *设置计时器
     */
    private fun startTimer() {
        // A restart replaces the running timer instead of adding a second one.
        cancelTimer()
        val timer = Timer()
        // No delay and a 1 ms period. The seek bar and currentPlayPosition are updated only while
        // the state is PLAYING, and the bar not while the user drags it.
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Outside the PLAYING state the task does nothing, so a paused or completed player
                // leaves the bar and currentPlayPosition where they were.
                if (findViewById<AudioSampleVideo>(R.id.gsy_video_player).currentState == GSYVideoView.CURRENT_STATE_PLAYING) {
                   if (!isTracking) findViewById<SeekBar>(R.id.seek_bar).progress =  findViewById<AudioSampleVideo>(R.id.gsy_video_player).currentPositionWhenPlaying.toInt()
                    currentPlayPosition =  findViewById<AudioSampleVideo>(R.id.gsy_video_player).currentPositionWhenPlaying.toInt()
                }
            }
        }, 0, 1)
        mTimer = timer
    }

    /**
     * Safe to call repeatedly; once mTimer is null later calls do nothing.
     */
    private fun cancelTimer() {
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }
    }

    /**
     *开始播放
     */
    private fun audioStart() {
        val audioSampleVideo= findViewById<AudioSampleVideo>(R.id.gsy_video_player)
        // Starting is skipped when already playing, so a repeated call neither restarts the audio
        // nor creates another timer.
        if (audioSampleVideo != null && audioSampleVideo.currentState != GSYVideoView.CURRENT_STATE_PLAYING) {
            audioSampleVideo.startPlayLogic()
            startTimer()
            isPlayCompletion=false // 代表还没结束
            // The bar is aligned at once instead of waiting for the first timer tick.
            findViewById<SeekBar>(R.id.seek_bar).progress = audioSampleVideo.currentPositionWhenPlaying.toInt()
        }
    }

    /**
     *暂停
     */
    private fun audioPause() {
        val audioSampleVideo = findViewById<AudioSampleVideo>(R.id.gsy_video_player)

        // Only a playing player is paused and its timer stopped, yet the icon below is set to the
        // play image in every case.
        if (audioSampleVideo != null && audioSampleVideo.currentState == GSYVideoView.CURRENT_STATE_PLAYING) {
            audioSampleVideo.onVideoPause()// 暂停播放
            cancelTimer()
        }
        findViewById<ImageView>(R.id.img_play).setImageResource(R.mipmap.ic_play_hypnosis)
    }

    /**
     *切换播放状态
     */
    private fun audioToggle() {
        val audioSampleVideo= findViewById<AudioSampleVideo>(R.id.gsy_video_player)
        if (audioSampleVideo != null) {
            Log.d(TAG, "audioToggle: currentState = ${audioSampleVideo.currentState}")
            // Checks the state of currentPlayer, while the log line above prints the state of the
            // view itself.
            if (audioSampleVideo.currentPlayer.currentState == GSYVideoView.CURRENT_STATE_PLAYING) {
                audioPause()
            } else {
                // The pause image is set before starting, so the icon shows the action the button
                // now offers.
                findViewById<ImageView>(R.id.img_play).setImageResource(R.mipmap.ic_play_pause)
                Log.d(TAG, "audioToggle: isPlayCompletion = $isPlayCompletion")
                if (isPlayCompletion){
                    audioRestart()
                }else{
                    audioStart()
                }
            }
        }
    }

    /**
     *播放重启
     */
    private fun audioRestart() {
        val audioSampleVideo=findViewById<AudioSampleVideo>(R.id.gsy_video_player)
        // Seeking to zero before startPlayLogic replays from the beginning, and the bar and
        // completion flag are reset to match.
        audioSampleVideo.seekTo(0) // 重新开始播放
        audioSampleVideo.startPlayLogic()
        findViewById<SeekBar>(R.id.seek_bar).progress = 0
        isPlayCompletion=false // 代表还没结束
    }

    /**
     * 获取背景图片列表数据
     */
    private fun getData() {
        val map = httpBodyMap()
        map.put("type", 1)
        map.put("page", 1)
        // One request for up to 200 background images, type 1 only, on the first page.
        map.put("limit", 200)
        map["sign"] = sign(map)
        OkhttpHelper.post(
            map,
            "https://api.example/api/v1/whole/banner",
            MyApp.loginToken,
            object : IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess:Playing_Background_Picture data = $data")
                    // An empty or null body produces a toast and no parse; list stays empty and
                    // switchPicture keeps doing nothing.
                    if (data == null || data == "") {
                        showToast("当前没有数据详情")
                        return
                    }
                    val bean =
                        Gson().fromJson(
                            data as String,
                            Playing.PlayingBean::class.java
                        )
                    if (bean.code == 200) {
                        // Filling list and loading the image happen on the main thread through
                        // mHandler, as Glide's into() must run there.
                        mHandler.post {
                            if (bean.data?.isNotEmpty()==true){
                                bean.data?.let {
                                    for (i in it.indices) {
                                        // Entries are appended, so if this request succeeded twice
                                        // the URLs would appear twice and indexBg would still
                                        // refer to the first copy.
                                        list.add(it[i].url)
                                    }
                                }
                                // The first image replaces the item's own background, matching
                                // indexBg's starting value of 0.
                                Glide.with(context).load(bean.data?.get(0)?.url).into(findViewById(R.id.img_bg))
                            }
                        }
                    }
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    showToast("数据请求失败，$error")
                }

            })
    }

    /**
     * 获取详情数据
     */
    private fun getDetailData() {
        val map = httpBodyMap()
        map.put("id", bannerId)
        map["sign"] = sign(map)
        Log.d(TAG, "Detail_Url: map = $map")
        OkhttpHelper.post(
            map,
            "https://api.example/api/v1/whole/bannerInfo",
            MyApp.loginToken,
            object : IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(
                        TAG,
                        "onSuccess:Detail_Url data = $data "
                    )
                    // The raw body is forwarded to the main-looper handler under
                    // LOAD_DETAIL_SUCCESS and is parsed there.
                    val message = Message()
                    message.obj = data
                    message.what = LOAD_DETAIL_SUCCESS
                    handler.sendMessage(message)

                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    handler.sendEmptyMessage(LOAD_FAILURE)
                }

            })
    }

    /**
     * Handles both the detail results from getDetailData and the delayed runnable for auto-hide,
     * all on the main looper.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                LOAD_DETAIL_SUCCESS -> {
                    try {
                        val data = msg.obj
                        Log.d(TAG, "onSuccess: data = $data")
                        // An empty body or one starting with "<html>" or "ErrorException" is not
                        // JSON, so the page shows it as a toast and closes.
                        if (data == null || data == "") {
                            showToast("当前音频没有详情介绍")
                            finish()
                            return
                        } else if (data.toString().startsWith("<html>") || data.toString()
                                .startsWith("ErrorException")
                        ) {
                            //非Json返回
                            showToast(data.toString())
                            finish()
                            return
                        }

                        val data_bean =
                            Gson().fromJson(
                                data as String,
                                DetailBean.DetailBean::class.java
                            )
                        // Only a 200 code updates the collect icon; any other code leaves the icon
                        // unchanged and shows no message.
                        if (data_bean.code == 200) {
                            Log.d(TAG, "handleMessage: ")
                            data_bean.data?.let { showCollectionStatus(it.collection_status) }
                        }
                    } catch (e: Exception) {
                        // A parse failure or a non-String body ends up here and is only logged, so
                        // the page stays open with its old icon.
                        Log.e(TAG, "onSuccess: getDetailData Exception = $e")
                    }

                }
                LOAD_FAILURE -> {
                    showToast("数据请求失败")
                }
            }
        }
    }

    private var LOAD_SUCCESS = 0
    /**
     * These codes are read only when messages arrive, after construction, so declaring them below
     * the handler is fine.
     */
    private val LOAD_FAILURE = 1
    private val LOAD_DETAIL_SUCCESS = 10
    /**
     * Posted with a 3-second delay by initView and resetViewVisible; hides the controls only if
     * they are still showing.
     */
    private val runnable = Runnable {
        Log.d(TAG, "runnable : runnable")
        if (isViewShow) {
            isViewShow = false
            setAllViewVisible(isViewShow)
        }
    }
}
