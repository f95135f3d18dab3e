/*
 * Plays a looping audio track from a chosen category over a looping full-screen video: swipes
 * switch tracks and videos, and a tap toggles the overlay. Startup requests the category list, and
 * its reply requests the first category's audio list. An unmute through setSilence then loads and
 * starts the current track in the GSY player on audioVideo; isStartPlaying decides whether an
 * unmute reloads the track or only lifts the mute. Videos play only from local files:
 * getMP4DataList fills mp4Lists from the server, and downLoadMp4 saves entries one after another
 * into mp4DownLists, which is persisted under MP4DOWNKEY and indexed by currentVideoPlay. Network
 * replies come back to the main thread through handle or mHandler, and handle also hides the
 * overlay 3000 ms after the last interaction.
 */
package com.ty.qingsong.ui.fragment

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.adapter.HypnosisVoiceAdapter
import com.ty.qingsong.base.BaseFragment
import com.ty.qingsong.entity.Collection
import com.ty.qingsong.entity.HypnosisAudioBean
import com.ty.qingsong.entity.HypnosisTab
import com.ty.qingsong.entity.HypnosisTab.DataList
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.mp3Url
import com.ty.qingsong.http.sign
import com.ty.qingsong.livedatabus.LiveDataBus
import com.ty.qingsong.livedatabus.event.EVENT_HYPNOSIS
import com.ty.qingsong.third.alionekey.OneKeyLoginHelper
import com.ty.qingsong.ui.activity.MainActivity
import com.ty.qingsong.third.weichat.shareLinkToWechat
import com.ty.qingsong.util.DateUtils
import com.ty.qingsong.util.dismissLoading
import com.ty.qingsong.util.getMp4List
import com.ty.qingsong.util.hideLoadingDialog
import com.ty.qingsong.util.mmkv
import com.ty.qingsong.util.setMp4List
import com.ty.qingsong.util.shareTextTo
import com.ty.qingsong.util.showLoading
import com.ty.qingsong.util.showToast
import com.ty.qingsong.util.video.AudioSampleVideo
import com.ty.qingsong.widget.DetailSharePopup
import java.io.File
import java.io.IOException
import java.util.Random
import kotlin.math.abs
import org.json.JSONObject

/**
 * 注释：催眠
 */
class HypnosisFragment : BaseFragment(), View.OnClickListener {
    //onResume 调用次数
    private var resumeIndex = 0;
    /**
     * Host activity, set in onAttach and used as the context for the loading dialog, permission
     * requests, downloads and one-key login.
     */
    private lateinit var mainActivity: MainActivity;

    /**
     * The cast throws ClassCastException if the fragment is attached to any activity other than
     * MainActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context);
        this.mainActivity = context as MainActivity;
    }

    override fun onDestroyView() {
        // Drop the pending auto-hide first so it cannot run after the fragment is gone; the
        // players are released while the view still exists.
        handle.removeCallbacks(runnable);
        videoDestroy();
        // The audio player is a separate GSY view from the VideoView, so it has to be released on
        // its own before the view goes away.
        requireView().findViewById<AudioSampleVideo>(R.id.audioVideo).release();
        super.onDestroyView()
    }

    /**
     * resumeIndex tells the first resume from later ones. On the first call it becomes 1 and
     * firstResume starts from whatever lists are already filled. After a return from another
     * screen it is 2 or more, and the VideoView reopens its URI. setSilence then re-applies the
     * user's sound choice each time.
     */
    override fun onResume() {
        super.onResume()
        resumeIndex++;
        if (resumeIndex > 1) {
            // 跳转其它界面返回时
            requireView().findViewById<VideoView>(R.id.video).resume();
        } else {
            // Any lists still empty here are filled later by the network replies, which start
            // playback themselves.
            firstResume();
        }
        // After onStop set isStartPlaying, an unmuted state reloads the current track here instead
        // of only lifting the mute.
        setSilence(isChangeRinger);
        Log.e(TAG, "onResume: resumeIndex = $resumeIndex")
        Log.e(TAG, "onResume: isChangeRinger = $isChangeRinger")
    }

    /**
     * Leaving the screen stops the video and mutes the audio, but isChangeRinger keeps the user's
     * choice, so onResume can restore it.
     */
    override fun onPause() {
        super.onPause()
        Log.e(TAG, "onPause: ")
        pause();
    }

    override fun onStop() {
        super.onStop()
        Log.e(TAG, "onStop: ")
        requireView().findViewById<AudioSampleVideo>(R.id.audioVideo).release();
        // The released track must be loaded again on the next unmute.
        isStartPlaying = true;
    }

    /**
     * Restarts media from the in-memory lists without any new request; each video is opened from
     * the local file path of its downloaded entry.
     */
    private fun firstResume() {
        // With a loaded audio list, re-applying the sound state starts the current track if the
        // user had sound on.
        if (mp3Lists.isNotEmpty()) {
            Log.d(TAG, "resume:mp3Lists size = ${mp3Lists.size} ");
            setSilence(isChangeRinger)
        }
        if (mp4DownLists.isNotEmpty()) {
            initVideo(
                path = mp4DownLists[currentVideoPlay].file.toString(),
                uri = Uri.parse(mp4DownLists[currentVideoPlay].file.toString()),
                collection_status = mp4DownLists[currentVideoPlay].collection_status
            )
        }
    }

    /**
     * setSilence(false) mutes without touching isChangeRinger, so the next
     * setSilence(isChangeRinger) brings back the user's setting.
     */
    private fun pause() {
        videoPause();
        setSilence(false)
    }

    /**
     * getInstance returns a plain new instance; the fragment takes no arguments.
     */
    companion object {
        fun getInstance(): HypnosisFragment {
            return HypnosisFragment()
        }
    };

    //视频key值
    private val MP4DOWNKEY = "mp4";

    //列表数据
    private var tabLists: MutableList<DataList> = mutableListOf();
    /**
     * Index in tabLists of the category the user last tapped; getTabDataList marks this entry as
     * selected when the list arrives.
     */
    private var tabCurrentPosition: Int = 0;

    //音频数据
    private var mp3Lists: MutableList<HypnosisAudioBean.Data> = mutableListOf();
    /**
     * Index into mp3Lists of the track to play. It is reset to 0 for each new list and changed by
     * randomPlayMedia.
     */
    private var currentMp3Play: Int = 0;

    //视频数据
    private var mp4Lists: MutableList<HypnosisAudioBean.Data> = mutableListOf();
    /**
     * mp4Lists is the full server list, while mp4DownLists holds only entries whose file is on
     * disk, in download order. All video playback and indexes use mp4DownLists.
     */
    private var mp4DownLists: MutableList<HypnosisAudioBean.Data> = mutableListOf();
    /**
     * Index into mp4DownLists. lastVideo and nextVideo clamp it to the range 0 until size.
     */
    private var currentVideoPlay: Int = 0;
    private var currentDownIndex: Int = 0;

    private var adapter: HypnosisVoiceAdapter? = null;
    /**
     * Direction of the last vertical swipe: true for up. After a playback error it decides whether
     * to skip forward or back.
     */
    private var isTopMove: Boolean = false
    private var isPlayCompletion: Boolean = false; //音频播放完成
    private var isVideoPlayCompletion: Boolean = false; //视频播放完成
    private var isVideoPrepare: Boolean = false; //视频是否准备完成
    private var isAudioPrepare: Boolean = false; //音频是否准备完成
    /**
     * Index of the video that failed. The repeated download writes its fresh file back into this
     * slot of mp4DownLists.
     */
    private var errorPosition: Int = 0;
    /**
     * Loaded once from mmkv in initGuide; the "pause" bus event pauses playback only while this is
     * true.
     */
    private var isHideGuideToHypnosis: Boolean = false;
    override fun getLayoutId(): Int {
        return R.layout.fragment_hypnosis;
    }

    override fun isNeedReload(): Boolean {
        return false
    }

    /**
     * Wires the overlay buttons and shows the upward-swipe guide step first. It then builds the
     * audio player once with looping on and starts the 3 s overlay timer. Later tracks reuse the
     * same player through playMedia.
     */
    override fun initView(view: View) {
        requireView().findViewById<ImageView>(R.id.img_collect).setOnClickListener(this);
        requireView().findViewById<ImageView>(R.id.img_share).setOnClickListener(this);
        requireView().findViewById<ImageView>(R.id.img_play).setOnClickListener(this);
        requireView().findViewById<Button>(R.id.btn_silence).setOnClickListener(
            this
        );
        requireView().findViewById<LinearLayout>(R.id.linear_up).setOnClickListener(
            this
        );
        requireView().findViewById<LinearLayout>(R.id.linear_left).setOnClickListener(
            this
        );
        requireView().findViewById<View>(R.id.linear_up).visibility = View.VISIBLE;
        requireView().findViewById<View>(R.id.linear_left).visibility = View.GONE;
        initGuide();
        initRecyclerVoice();
        // 左右上下切换
        initSwipe();
        // Only configures the player; no track is set until playMedia runs.
        initMedia(isLoop = true)
        //初始隐藏view
        handle.postDelayed(runnable, 3000);
        // EVENT_HYPNOSIS carries either the string "pause" or a Collection.DateList; any other
        // payload fails the cast and is only logged.
        LiveDataBus.with(EVENT_HYPNOSIS).observeForever(this) {
            Log.d(TAG, "收到一条普通事件消息 ：$it")
            // The payload is compared by its string form, so only a payload whose toString is
            // exactly "pause" stops playback.
            if (TextUtils.equals("pause", it.toString())) {
                if (isHideGuideToHypnosis) {
                    pause();
                }
            } else {
                try {
                    val data = it as Collection.DateList;
                    Log.d(TAG, "initView: data =$data ")
                    // Only a downloaded video can be selected: a banner id not in mp4DownLists
                    // leaves playback unchanged, and a matching one becomes the current index and
                    // starts.
                    for (i in 0..mp4DownLists.size - 1) {
                        if (data.banner_id == mp4DownLists[i].id) {
                            currentVideoPlay = i;
                            Log.d(TAG, "initView: mp4Lists[i] =${mp4DownLists[i].toString()} ")
                            // 播放当前视频
                            initVideo(
                                url = mp4DownLists[currentVideoPlay].url,
                                path = mp4DownLists[currentVideoPlay].file.toString(),
                                uri = Uri.parse(mp4DownLists[currentVideoPlay].file.toString()),
                                collection_status = mp4DownLists[currentVideoPlay].collection_status
                            )
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "initView: Exception = $e")
                }
            }
        }
    }

    /**
     * Shows the loading dialog and fires the category and video requests. Without waiting for
     * them, it restores the persisted download list, so previously saved videos start playing
     * before any reply arrives.
     */
    override fun initData() {
        Log.e(TAG, "initData: ")
        requireView().findViewById<View>(R.id.gif).setVisibility(View.VISIBLE)
        // 请求 tab 数据列表
        showLoading(mainActivity); // 显示加载 loading
        // 获取数据
        getTabDataList();
        //获取视频播放数据
        getMP4DataList();
        // Reads the list stored under MP4DOWNKEY; each entry carries the local file that
        // downLoadMp4 saved.
        mp4DownLists = getMp4List(MP4DOWNKEY);
        if (mp4DownLists.isNotEmpty()) {
            initVideo(
                path = mp4DownLists[currentVideoPlay].file.toString(),
                uri = Uri.parse(mp4DownLists[currentVideoPlay].file.toString()),
                collection_status = mp4DownLists[currentVideoPlay].collection_status
            )
            // The collect icon is set from the stored entry and refreshed later by
            // updateMp4DownData when the server list arrives.
            collectionStatus = mp4DownLists[currentVideoPlay].collection_status;
            showCollectionStatus(collectionStatus)
            Log.d(TAG, " mp4DownLists size = ${mp4DownLists.size}")
        }
    }

    private fun initGuide() {
        // The flag is written in onClick when the user dismisses the guide, so the guide shows
        // only until that first dismissal.
        isHideGuideToHypnosis = mmkv.decodeBool("isHideGuideToHypnosis");
        Log.d(TAG, "initGuide: isHideGuideToHypnosis =${isHideGuideToHypnosis}")
        requireView().findViewById<View>(R.id.cons_tips)
            .setVisibility(if (!isHideGuideToHypnosis) View.VISIBLE else View.GONE)
    }

    /**
     * Sets up the horizontal category row. Tapping a category restarts the overlay timer, records
     * the position and requests that category's audio. isStartPlaying is set beforehand, so the
     * new list's first track loads as soon as it arrives, unless muted.
     */
    private fun initRecyclerVoice() {
        val manager = LinearLayoutManager(mContext)
        manager.orientation = LinearLayoutManager.HORIZONTAL
        requireView().findViewById<RecyclerView>(R.id.recycler_hypnosis).layoutManager = manager
        adapter = HypnosisVoiceAdapter(mainActivity)
        requireView().findViewById<RecyclerView>(R.id.recycler_hypnosis).adapter = adapter
        adapter?.setOnItemClickListener(object : HypnosisVoiceAdapter.OnItemClickListener {
            override fun play(position: Int) {
                resetViewVisible();
                tabCurrentPosition = position;
                Log.d(TAG, "play: tabCurrentPosition = $tabCurrentPosition")
                isStartPlaying = true;
                getMP3DataList(tabLists[position].id)
            }
        })
    }

    private fun lastVideo() {
        if (mp4DownLists.isNotEmpty()) {
            // Example: at index 0 the value drops to -1, is set back to 0 and nothing reloads, so
            // the first video keeps playing.
            currentVideoPlay--;
            if (currentVideoPlay >= 0) {
                collectionStatus = mp4DownLists[currentVideoPlay].collection_status;
                showCollectionStatus(collectionStatus)
                Log.d(TAG, "nextVideo: url = ${mp4DownLists[currentVideoPlay].url}")
                initVideo(
                    url = mp4DownLists[currentVideoPlay].url,
                    path = mp4DownLists[currentVideoPlay].file.toString(),
                    uri = Uri.parse(mp4DownLists[currentVideoPlay].file.toString()),
                    collection_status = mp4DownLists[currentVideoPlay].collection_status
                )
            } else {
                currentVideoPlay = 0;
            }
            Log.d(TAG, "nextVideo: currentVideoPlay = $currentVideoPlay}")
        }
    }

    private fun nextVideo() {
        if (mp4DownLists.isNotEmpty()) {
            // Example: with 3 downloaded videos at index 2, the value becomes 3, fails the size
            // check and is set back to 2, so the last video keeps playing.
            currentVideoPlay++;
            Log.d(
                TAG,
                "nextVideo: mp4DownLists size = ${mp4DownLists.size} mp4Lists size = ${mp4Lists.size} currentVideoPlay = $currentVideoPlay"
            )
            if (currentVideoPlay < mp4DownLists.size) {
                collectionStatus = mp4DownLists[currentVideoPlay].collection_status;
                showCollectionStatus(collectionStatus)
                Log.d(TAG, "nextVideo: url = ${mp4DownLists[currentVideoPlay].url}")
                if (currentVideoPlay == mp4DownLists.size) {
                    showLoading(mainActivity)
                }
                // 播放当前视频
                initVideo(
                    url = mp4DownLists[currentVideoPlay].url,
                    path = mp4DownLists[currentVideoPlay].file.toString(),
                    uri = Uri.parse(mp4DownLists[currentVideoPlay].file.toString()),
                    collection_status = mp4DownLists[currentVideoPlay].collection_status
                )
                // Each forward step also fetches the next server entry not yet on disk. The next
                // one is picked by count, which assumes mp4DownLists holds mp4Lists' leading
                // entries in order.
                if (mp4DownLists.size < mp4Lists.size) {
                    downLoadMp4(mp4Lists[mp4DownLists.size])
                }
            } else {
                currentVideoPlay = mp4DownLists.size - 1;
            }
            Log.d(TAG, "nextVideo: currentVideoPlay = $currentVideoPlay}")
        }
    }

    /**
     * A one-track list is treated as the end of its category, so the swipe moves the category row
     * back one and loads that category's tracks. Longer lists pick a different random track
     * instead.
     */
    private fun lastVoice() {
        isStartPlaying = true;
        if (mp3Lists.isNotEmpty() && mp3Lists.size == 1) {
            adapter?.showLastPosition()
            requireView().findViewById<RecyclerView>(R.id.recycler_hypnosis)
                .scrollToPosition(adapter!!.currentItemPosition())
            // 请求上一个分类的音频
            getMP3DataList(tabLists[adapter!!.currentItemPosition()].id)
        } else {
            // Reached with an empty or multi-track list; randomPlayMedia does nothing when the
            // list is empty.
            randomPlayMedia();
        }
    }

    /**
     * Mirror of lastVoice: a one-track list advances the category row; otherwise a different
     * random track is chosen.
     */
    private fun nextVoice() {
        isStartPlaying = true;
        if (mp3Lists.isNotEmpty() && mp3Lists.size == 1) {
            adapter?.showNextPosition()
            val currentItemPosition = adapter!!.currentItemPosition();
            requireView().findViewById<RecyclerView>(R.id.recycler_hypnosis)
                .scrollToPosition(currentItemPosition)
            // 请求下一个分类的音频
            getMP3DataList(tabLists[currentItemPosition].id)
        } else {
            randomPlayMedia();
        }
    }

    /**
     * Redraws until the index differs from the current one. Example: size 3 and current 1 — a draw
     * of 1 is rejected, and a draw of 2 becomes current. Both callers send one-track lists
     * elsewhere, and this method returns early on an empty list, so at least two indexes exist and
     * the loop ends.
     */
    private fun randomPlayMedia() {
        var random: Int
        if (mp3Lists.isNotEmpty()) {
            do {
                random = Random().nextInt(mp3Lists.size)
                Log.d(
                    TAG,
                    "randomPlayMedia:currentMp3Play = $currentMp3Play random =$random  mp3Lists.size = ${mp3Lists.size}"
                )
            } while (currentMp3Play == random)
            currentMp3Play = random;
            Log.d(
                TAG,
                "randomPlayMedia:currentMp3Play = $currentMp3Play  mp3Lists.size = ${mp3Lists.size}"
            )
            // When muted nothing plays now. isStartPlaying was set by the caller, so the chosen
            // track loads on the next unmute.
            setSilence(isChangeRinger)
        }
    }

    private fun initSwipe() {
        // The touch listener returns true for every event, so the layout consumes the whole
        // gesture and gets ACTION_UP.
        requireView().findViewById<ConstraintLayout>(R.id.cons_main)
            .setOnTouchListener { v: View, event: MotionEvent ->
                when (event.action) {
                    // Records the raw start point. While the overlay is shown, the pending hide is
                    // cancelled so it stays up during the gesture.
                    MotionEvent.ACTION_DOWN -> {
                        x = event.rawX;
                        y = event.rawY;
                        if (isViewShow) {
                            handle.removeCallbacks(runnable)
                        }
                    }

                    // Movement under 10 px on both axes counts as a tap. Otherwise the larger axis
                    // and its sign choose the direction. Example: dx = -80, dy = 30 gives a left
                    // swipe; dx = 20, dy = -90 gives an up swipe. Equal |dx| and |dy| match no
                    // branch and only restart the timer.
                    MotionEvent.ACTION_UP -> {
                        //左右滑动，记录List的当前position,上下滑动，直接准备播放视频
                        if (abs(event.rawX - x) < 10 && abs(event.rawY - y) < 10) {
                            clickViewShow();
                        } else {
                            if (event.rawX - x <= 0 && abs(event.rawY - y) >= 0 && (abs(
                                    event.rawX - x
                                ) - abs(event.rawY - y) > 0)
                            ) {
                                leftMove();
                            } else if (abs(event.rawX - x) >= 0 && event.rawY - y <= 0 && (abs(
                                    event.rawY - y
                                ) - abs(event.rawX - x) > 0)
                            ) {
                                topMove();
                            } else if (event.rawX - x >= 0 && abs(event.rawY - y) >= 0 && (abs(
                                    event.rawX - x
                                ) - abs(event.rawY - y) > 0)
                            ) {
                                rightMove();
                            } else if (abs(event.rawX - x) >= 0 && event.rawY - y >= 0 && (abs(
                                    event.rawY - y
                                ) - abs(event.rawX - x) > 0)
                            ) {
                                bottomMove();
                            }
                            // Any swipe restarts the 3 s hide timer.
                            resetViewVisible();
                        }
                    }
                }
                true;
            };
    }

    //上次上下滑动时间
    private var verticalSlidingTime: Long = 0;
    private fun topMove() {
        isTopMove = true;
        // A vertical swipe within 300 (DateUtils.curTime units) of the previous one is ignored.
        // The timestamp below is updated even for ignored swipes, so with swipes at 0, 200 and 400
        // only the first acts.
        if (DateUtils.curTime - verticalSlidingTime > 300) {
            // A logged-out user gets the one-key login flow instead of a video change; the
            // timestamp below is still updated.
            if (MyApp.isLogin) {
                //向上
                Log.d(TAG, "switch: 上")
                if (mp4DownLists.isNotEmpty()) {
                    //切换下一条视频
                    requireView().findViewById<VideoView>(R.id.video).isFocusable = false
                    // An up swipe advances to the next downloaded video; the video view gives up
                    // focus before the switch.
                    nextVideo()
                } else {
                    showToast("当前没有视频")
                }
            } else {
                OneKeyLoginHelper.oneKeyLogin(mainActivity)
            }
        }
        verticalSlidingTime = DateUtils.curTime;
    }

    private fun bottomMove() {
        isTopMove = false;
        // Same 300-unit throttle as topMove, sharing verticalSlidingTime, so an up swipe followed
        // quickly by a down swipe ignores the second one.
        if (DateUtils.curTime - verticalSlidingTime > 300) {
            if (MyApp.isLogin) {
                //向下
                Log.d(TAG, "switch: 下")
                if (mp4DownLists.isNotEmpty()) {
                    //切换上一条视频
                    requireView().findViewById<VideoView>(R.id.video).isFocusable = false
                    lastVideo()
                } else {
                    showToast("当前没有视频")
                }
            } else {
                OneKeyLoginHelper.oneKeyLogin(mainActivity)
            }
        }
        verticalSlidingTime = DateUtils.curTime;
    }

    private fun leftMove() {
        // Horizontal swipes have no throttle; a left swipe goes back through lastVoice when logged
        // in and a list is loaded.
        if (MyApp.isLogin) {
            Log.d(TAG, "switch: 左")
            if (mp3Lists.isNotEmpty()) {
                //切换上一条音频
                lastVoice();
            } else {
                showToast("当前没有音频")
            }
        } else {
            OneKeyLoginHelper.oneKeyLogin(mainActivity)
        }
    }

    private fun rightMove() {
        // A right swipe goes forward through nextVoice under the same login and list checks as
        // leftMove.
        if (MyApp.isLogin) {
            Log.d(TAG, "switch: 右")
            if (mp3Lists.isNotEmpty()) {
                //切换下一条音频
                nextVoice();
            } else {
                showToast("当前没有音频")
            }
        } else {
            OneKeyLoginHelper.oneKeyLogin(mainActivity)
        }
    }

    /**
     * Raw screen coordinates of the last ACTION_DOWN, compared against ACTION_UP to classify the
     * gesture.
     */
    private var x = 0f;
    private var y = 0f;
    /**
     * Tracks whether the overlay is shown; the tap toggle and the delayed runnable read it and
     * update it.
     */
    private var isViewShow: Boolean = true;
    /**
     * Main-looper handler that runs the overlay auto-hide and carries download and collect replies
     * back to the UI thread.
     */
    private val handle: Handler = Handler(Looper.getMainLooper());
    /**
     * Hides the overlay once; if a tap already hid it, the check makes a late run do nothing.
     */
    private val runnable = Runnable {
        if (isViewShow) {
            isViewShow = false;
            setAllViewVisible(false);
        }
    }

    /**
     * The user's sound choice, flipped only by btn_silence; pause() and lifecycle calls mute
     * without changing it.
     */
    private var isChangeRinger: Boolean = true; //是否播放音频，false 暂停，true 播放

    override fun onClick(v: View?) {
        when (v?.id) {
            // The icon is flipped before the request, while collectionStatus keeps the old value.
            // Example: status 1 shows icon 2; if the request fails, showCollectionStatus(1) puts
            // the icon back. On success the refreshed server list updates the status.
            R.id.img_collect -> {
                if (MyApp.isLogin) {
                    // Nothing to collect before the first video is on disk.
                    if (mp4DownLists.isEmpty()) return
                    //点击收藏
                    if (collectionStatus == 1) {
                        showCollectionStatus(2)
                    } else {
                        showCollectionStatus(1)
                    }
                    resetViewVisible()
                    addToCollect()
                } else {
                    OneKeyLoginHelper.oneKeyLogin(mainActivity)
                }
            }

            R.id.img_share -> {
                //点击分享
                if (MyApp.isLogin) {
                    resetViewVisible()
                    share()
                } else {
                    OneKeyLoginHelper.oneKeyLogin(mainActivity)
                }
            }

            R.id.img_play -> {
                resetViewVisible()
                videoToggle()
            }

            R.id.btn_silence -> {
                resetViewVisible()
                Log.d(TAG, "onClick:isChangeRinger ${isChangeRinger} ")
                // Flipping the flag and applying it means the first unmute after a track change
                // loads that track, and later toggles only switch the mute.
                isChangeRinger = !isChangeRinger;
                setSilence(isChangeRinger)
            }

            R.id.linear_up -> {
                requireView().findViewById<View>(R.id.cons_tips).setVisibility(View.GONE)
                // Persists the dismissal so initGuide hides the guide on later views.
                mmkv.encode("isHideGuideToHypnosis", true)
            }

            R.id.linear_left_bottom -> {
                // 隐藏 linear_up，显示 linear_left
                requireView().findViewById<View>(R.id.linear_up).setVisibility(View.GONE)
                requireView().findViewById<View>(R.id.linear_left).setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * True means the next unmute has to load and start the current track. playMedia clears it, so
     * later toggles only change the mute. Category changes, swipes and onStop set it again.
     */
    private var isStartPlaying: Boolean = true;
    /**
     * Updates the button image to match and either mutes or unmutes. Unmuting can also start the
     * current track through openVolume.
     */
    private fun setSilence(isPlaying: Boolean) {
        if (isPlaying) {
            requireView().findViewById<Button>(R.id.btn_silence)
                .setBackgroundResource(R.mipmap.ic_hypnosis_play)
            openVolume();
            Log.d(TAG, "setSilence: 非静音")
        } else {
            requireView().findViewById<Button>(R.id.btn_silence)
                .setBackgroundResource(R.mipmap.ic_hypnosis_silence)
            closeVolume();
            Log.d(TAG, "setSilence: 静音")
        }
        Log.d(
            TAG,
            "setSilence: status = ${requireView().findViewById<AudioSampleVideo>(R.id.audioVideo).currentState}"
        )
    }

    /**
     * Muting goes through the shared GSYVideoManager instance, so the track keeps running silently
     * and unmuting resumes it at its current point.
     */
    private fun closeVolume() {
        //播放暂停效果
        GSYVideoManager.instance().setNeedMute(true);
    }

    private fun openVolume() {
        GSYVideoManager.instance().setNeedMute(false);
        // Loads a track only when one is pending and the list is filled. Otherwise unmuting just
        // lifts the mute on whatever the player already holds.
        if (isStartPlaying) {
            if (mp3Lists.isNotEmpty()) {
                playMedia(
                    mp3Url(
                        mp3Lists[currentMp3Play].url,
                        mp3Lists[currentMp3Play].id
                    ), isLoop = true
                );
            }
        }
    }

    private fun share() {
        // getOrNull gives a null title when nothing is downloaded yet or the index is out of
        // range; every share channel receives the same title.
        val title = mp4DownLists.getOrNull(currentVideoPlay)?.title
        // Each listener shares the same title through its own channel: the two chat-SDK scenes
        // (session and timeline), a text share aimed at one app package, and a general text share.
        val builder: DetailSharePopup.DetailSharePopupWindowBuilder =
            DetailSharePopup.DetailSharePopupWindowBuilder.init(mContext)
                .setWeiChatListener {
                    shareLinkToWechat(title, SendMessageToWX.Req.WXSceneSession)
                }.setPyqListener {
                    shareLinkToWechat(title, SendMessageToWX.Req.WXSceneTimeline)
                }.setQQListener {
                    shareTextTo(mContext, title, "com.tencent.mobileqq", "QQ")
                }.setMoreListener {
                    shareTextTo(mContext, title)
                }
        builder.build().show();
    }

    /**
     * Only the values 1 and 2 change the icon in showCollectionStatus; any other value, such as
     * initVideo's default 0, leaves the icon as it is.
     */
    private var collectionStatus: Int = 1; //1 收藏 2 取消收藏

    /**
     * Showing the overlay also starts the 3 s hide timer; hiding needs no timer because nothing is
     * pending to hide.
     */
    private fun clickViewShow() {
        if (isViewShow) {
            isViewShow = false;
            setAllViewVisible(false);
        } else {
            isViewShow = true;
            setAllViewVisible(true);
            resetViewVisible();
        }
        Log.d(TAG, "initView: click ")
    }

    /**
     * Only the options row and the collect icon are toggled; the other views keep their
     * visibility.
     */
    private fun setAllViewVisible(viewShow: Boolean) {
        requireView().findViewById<View>(R.id.linear_options)
            .setVisibility(if (viewShow) View.VISIBLE else View.GONE)
        requireView().findViewById<View>(R.id.img_collect)
            .setVisibility(if (!viewShow) View.GONE else View.VISIBLE)
    }

    // 用 VideoView 播放 uri 指向的 mp4，url 与 path 只用于日志
    private fun initVideo(
        url: String = "", path: String = "", uri: Uri? = null, position: Int = 0,
        collection_status: Int = 0
    ) {
        // Closes the loading dialog and hides the cover placeholder, because a local file is about
        // to play.
        dismissLoading();
        requireView().findViewById<View>(R.id.gif).setVisibility(View.GONE);
        Log.d(TAG, "initVideo: path =$path")
        Log.d(TAG, "initVideo: url =$url")
        Log.d(TAG, "initVideo: uri =$uri")
        // Cleared until the prepared listener runs for this URI, so it marks whether the current
        // file is ready.
        isVideoPrepare = false;
        val videoView = requireView().findViewById<VideoView>(R.id.video);
        videoView.setVisibility(View.VISIBLE);
        videoView.setFocusable(false);
        videoView.setVideoURI(uri)
        // Playback starts only once the file is prepared, and the play button then shows the pause
        // icon.
        videoView.setOnPreparedListener {
            Log.d(TAG, "setOnPreparedListener: 准备完成")
            val duration = view?.findViewById<VideoView>(R.id.video)?.duration
            val currentPosition = view?.findViewById<VideoView>(R.id.video)?.currentPosition
            Log.d(TAG, "setOnPreparedListener: 当前位置${currentPosition}/时长${duration}")
            isVideoPlayCompletion = false;
            isVideoPrepare = true;
            hideLoadingDialog();
            videoView.start()
            requireView().findViewById<ImageView>(R.id.img_play).setImageResource(R.mipmap.ic_play_pause)
        }
        videoView.setOnInfoListener { mp, what, extra -> true }
        // Loops the video by seeking back to 0 on completion; the flag is set first and cleared
        // again by videoReStart.
        videoView.setOnCompletionListener(MediaPlayer.OnCompletionListener {
            isVideoPlayCompletion = true;
            videoReStart();
        })
        // Returning true marks the error as handled, so VideoView shows no error dialog and skips
        // the completion callback.
        videoView.setOnErrorListener { mp, what, extra ->
            Log.d(TAG, "setOnErrorListener: what =$what  extra = $extra ")
            errorPosition = currentVideoPlay;
            // Moves on in the last swipe direction, using the index saved just before; lastVideo
            // and nextVideo clamp at the list ends.
            if (isTopMove) nextVideo() else lastVideo()
            // The failed entry is fetched again, and downLoadMp4's error path writes the new file
            // into slot errorPosition.
            downLoadMp4(mp4DownLists[errorPosition], isError = true);
            true
        }
        // The collect icon follows the video being opened.
        this.collectionStatus = collection_status;
        showCollectionStatus(collection_status);
    }

    /**
     * Starts playback only if it is not already running and clears the completion flag.
     */
    private fun videoStart() {
        val videoView = requireView().findViewById<VideoView>(R.id.video)
        if (!videoView.isPlaying()) {
            videoView.start()
            isVideoPlayCompletion = false;
        }
    }

    /**
     * Pairs with videoPause, which stops playback. resume() prepares the set URI again, and
     * initVideo's prepared listener then starts it and sets the pause icon.
     */
    private fun videoResume() {
        val videoView = requireView().findViewById<VideoView>(R.id.video)
        if (!videoView.isPlaying()) {
            videoView.resume()
            isVideoPlayCompletion = false;
        }
    }

    /**
     * Uses the nullable view so a completion that arrives after the view is destroyed does
     * nothing.
     */
    private fun videoReStart() {
        val videoView = view?.findViewById<VideoView>(R.id.video)
        if (videoView != null) {
            videoView.seekTo(0);
            videoView.start();
            isVideoPlayCompletion = false;
        }
    }

    /**
     * stopPlayback releases the player, so a later play goes through videoResume to re-prepare
     * rather than a plain start.
     */
    private fun videoPause() {
        val videoView = view?.findViewById<VideoView>(R.id.video)
        if (videoView != null && videoView.isPlaying()) {
            videoView.canPause()
            videoView.stopPlayback()
            requireView().findViewById<ImageView>(R.id.img_play).setImageResource(R.mipmap.ic_play_hypnosis)
        }
    }


    /**
     * A finished video restarts from 0; a stopped one is prepared again through resume.
     */
    private fun videoToggle() {
        val videoView = view?.findViewById<VideoView>(R.id.video)
        videoView?.let {
            if (it.isPlaying) {
                videoPause()
            } else {
                // 播放完成的时候是不能执行暂停方法
                if (isVideoPlayCompletion) {
                    videoReStart()
                } else {
                    videoResume()
                }
            }
        }
    }

    /**
     * Stops and releases the VideoView's player. onDestroyView calls this before the view goes
     * away.
     */
    private fun videoDestroy() {
        val videoView = requireView().findViewById<VideoView>(R.id.video)
        videoView.stopPlayback()
    }

    // 初始化 GSYVideo 音频播放器
    private fun initMedia(path: String? = null, uri: Uri? = null, isLoop: Boolean = false) {
        // Applies the options to the audio player: no cache while playing, touch gestures off,
        // sound-touch processing on, and no release on audio-focus loss. At auto-complete the view
        // is reset.
        val gsyVideoOption = GSYVideoOptionBuilder()
            .setCacheWithPlay(false)
            .setIsTouchWiget(false)
            .setIsTouchWigetFull(false)
            .setReleaseWhenLossAudio(false)
            .setSoundTouch(true)
            .setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onPrepared(url: String?, vararg objects: Any?) {
                    super.onPrepared(url, *objects)
                }

                override fun onAutoComplete(url: String?, vararg objects: Any?) {
                    super.onAutoComplete(url, *objects)
                    requireView().findViewById<AudioSampleVideo>(R.id.audioVideo)
                        .onVideoReset();
                }
            })
        gsyVideoOption.build(requireView().findViewById<StandardGSYVideoPlayer>(R.id.audioVideo))
        requireView().findViewById<AudioSampleVideo>(R.id.audioVideo)
            .also {
                it.setVisibility(View.VISIBLE);
                it.isLooping = isLoop;
                it.isFocusable = true;
                it.setReleaseWhenLossAudio(false);
            }
    }

    /**
     * Sets the address on the shared audio view and starts it. It then clears isStartPlaying, so
     * repeated unmutes don't reload the same track. Only path is used here.
     */
    private fun playMedia(path: String? = null, uri: Uri? = null, isLoop: Boolean = false) {
        Log.d(TAG, "initMedia:path = $path ")
        requireView().findViewById<AudioSampleVideo>(R.id.audioVideo).also {
            it.setUp(path.toString(), false, "");
            it.startPlayLogic()
            Log.d(TAG, "initMedia:currentState = ${it.currentState} ");
        }
        isStartPlaying = false;
    }

    /**
     * Maps 1 to the collected icon and 2 to the not-collected icon.
     */
    private fun showCollectionStatus(collection_status: Int) {
        val img_collect = requireView().findViewById<ImageView>(R.id.img_collect)
        when (collection_status) {
            1 -> {
                img_collect.setImageResource(R.mipmap.ic_detail_collected);
            }

            2 -> img_collect.setImageResource(R.mipmap.ic_detail_collect_no)
        }

    }

    /**
     * Removing before posting keeps at most one pending hide, so the overlay disappears 3000 ms
     * after the latest interaction.
     */
    private fun resetViewVisible() {
        handle.removeCallbacks(runnable)
        handle.postDelayed(runnable, 3000)
    }

    /**
     * Sends the current video's id with type 2 and a sign over the body, then handles the reply on
     * the main thread. The optimistic icon from onClick stays or is reverted there.
     */
    private fun addToCollect() {
        val httpBodyMap = httpBodyMap();
        httpBodyMap["id"] = mp4DownLists[currentVideoPlay].id;
        //2 表示为视频收藏
        httpBodyMap["type"] = 2;
        httpBodyMap["sign"] = sign(httpBodyMap);
        Log.d(TAG, "Collection_Add: map = $httpBodyMap")
        OkhttpHelper.post(
            httpBodyMap,
            "https://backend.example/api/v1/user/setCollection",
            MyApp.loginToken,
            object : IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess: Collection_Add data = $data")
                    Log.d(
                        TAG,
                        "onSuccess: Collection_Add data currentVideoPlay = ${currentVideoPlay}"
                    )
                    handle.post {
                        // A reply after the view is gone has nothing left to show.
                        if (view == null) return@post
                        // A reply that isn't JSON, lacks a field, or has a non-Int code falls back
                        // to 0, which reverts the icon like a refusal.
                        val code = try {
                            val jsonObject = JSONObject(data.toString())
                            val msg = jsonObject.get("msg").toString()
                            jsonObject.get("code") as Int
                        } catch (e: Exception) {
                            Log.e(TAG, "onSuccess: Collection_Add Exception = $e")
                            0
                        }
                        if (code == 200) {
                            // On success the video list is reloaded, and updateMp4DownData then
                            // copies the new collection_status into the downloaded entries.
                            getMP4DataList();
                        } else {
                            // Not collected: the icon goes back to the status it had.
                            showCollectionStatus(collectionStatus)
                        }
                    }
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    handle.post {
                        // A reply after the view is gone has nothing left to show.
                        if (view == null) return@post
                        showToast("收藏失败")
                        showCollectionStatus(collectionStatus)
                    }
                }
            })
    }

    /**
     * Requests the first 200 entries of type 2, the video list. On a first run with nothing
     * downloaded, it asks for storage permissions and then downloads the first entry, which starts
     * the download chain. Otherwise it refreshes the stored entries' data from the server.
     */
    private fun getMP4DataList() {
        val httpBodyMap = httpBodyMap();
        httpBodyMap["page"] = 1;
        httpBodyMap["type"] = 2;
        httpBodyMap["limit"] = 200;
        httpBodyMap["sign"] = sign(httpBodyMap);
        Log.d(TAG, "Hypnosis_Category_MP4: map = $httpBodyMap")
        OkhttpHelper.post(
            httpBodyMap,
            "https://backend.example/api/v1/whole/banner",
            MyApp.loginToken,
            object : IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, " Hypnosis_Category_MP4 = $data")
                    Log.d(TAG, " Hypnosis_Category_MP4 currentVideoPlay = $currentVideoPlay")
                    if (data == null || data == "") {
                        showToast("当前没有数据详情")
                    } else {
                        val audioBean = try {
                            // Parsing happens in the callback before the post; a
                            // JsonSyntaxException shows a toast and drops the reply.
                            Gson().fromJson(data as String, HypnosisAudioBean.AudioBean::class.java)
                        } catch (e: JsonSyntaxException) {
                            showToast("服务器出错")
                            return
                        }
                        if (audioBean.code == 200) {
                            mHandler.post {
                                // A reply after the view is gone has nothing left to show.
                                if (view == null) return@post
                                val data = audioBean.data;
                                if (!data.isNullOrEmpty()) {
                                    mp4Lists = data;
                                    // The first entry's image fills the cover placeholder, which
                                    // stays visible until initVideo hides it.
                                    Glide.with(mainActivity).load(mp4Lists[0].img)
                                        .into(requireView().findViewById<ImageView>(R.id.gif))
                                    if (mp4Lists.isNotEmpty() && mp4DownLists.isEmpty()) {
                                        // The request callback ignores allGranted, so the first
                                        // download starts after the prompt whatever the result.
                                        XXPermissions.with(mainActivity)
                                            .permission(
                                                Permission.WRITE_EXTERNAL_STORAGE
                                            )
                                            .permission(
                                                Permission.READ_EXTERNAL_STORAGE
                                            )
                                            .request { permissions, allGranted ->
                                                // 下载第一个视频
                                                currentDownIndex = 2;
                                                downLoadMp4(mp4Lists[0])
                                            }
                                    } else {
                                        // Runs when downloads already exist, and refreshes their
                                        // data and collect icon from the new list.
                                        updateMp4DownData();
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    mHandler.post {
                        dismissLoading()
                        showToast("数据请求失败，$error")
                    }
                }

            })
    }

    /**
     * Requests up to 200 audio entries of type 3 in scenario 2 for one category. A non-empty reply
     * replaces mp3Lists, restarts at index 0 and re-applies the sound state. An empty list keeps
     * the previous tracks.
     */
    private fun getMP3DataList(category_ids: Int, isFirst: Boolean = true) {
        val httpBodyMap = httpBodyMap();
        httpBodyMap["type"] = 3;
        //场景，2=催眠
        httpBodyMap["scenario"] = 2;
        //分类ID
        httpBodyMap["category_ids"] = category_ids;
        httpBodyMap["page"] = 1;
        httpBodyMap["limit"] = 200;
        httpBodyMap["sign"] = sign(httpBodyMap);
        Log.d(TAG, "Hypnosis_Category_MP3: map = $httpBodyMap")
        OkhttpHelper.post(
            httpBodyMap,
            "https://backend.example/api/v1/whole/banner",
            MyApp.loginToken,
            object : IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess: Hypnosis_Category_MP3 data = $data")

                    if (data == null || data == "") {
                        showToast("当前没有数据详情")
                    } else {
                        val audioBean = try {
                            Gson().fromJson(data as String, HypnosisAudioBean.AudioBean::class.java)
                        } catch (e: JsonSyntaxException) {
                            showToast("服务器出错")
                            return
                        }
                        if (audioBean.code == 200) {
                            mHandler.post {
                                // A reply after the view is gone has nothing left to show.
                                if (view == null) return@post
                                val data = audioBean.data;
                                if (!data.isNullOrEmpty()) {
                                    mp3Lists = data;
                                    Log.d(
                                        TAG,
                                        "onSuccess: Hypnosis_Category_MP3 mp3Lists size = ${mp3Lists.size}"
                                    )
                                    currentMp3Play = 0;
                                    // Plays the new list's first track only if unmuted and
                                    // isStartPlaying is set, as the callers arrange beforehand.
                                    setSilence(isChangeRinger)
                                }
                            }
                        }
                    }
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    mHandler.post {
                        showToast("数据请求失败，$error")
                    }
                }
            })
    }

    /**
     * Requests the category list for scenario 2. A non-empty reply marks the entry at
     * tabCurrentPosition as selected and fills the row. It then requests the audio of the first
     * category.
     */
    private fun getTabDataList() {
        val httpBodyMap = httpBodyMap();
        //场景，2=催眠
        httpBodyMap["scenario"] = 2;
        httpBodyMap["sign"] = sign(httpBodyMap);
        OkhttpHelper.post(
            httpBodyMap,
            "https://backend.example/api/v1/whole/categoryByAudio",
            MyApp.loginToken,
            object : IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess: tab data = $data")
                    if (data == null || data == "") {
                        showToast("当前没有数据详情")
                    } else {
                        val audioBean = try {
                            Gson().fromJson(data as String, HypnosisTab.TabBean::class.java)
                        } catch (e: JsonSyntaxException) {
                            showToast("服务器出错")
                            return
                        }
                        if (audioBean.code == 200) {
                            mHandler.post {
                                val list = audioBean.data.list;
                                if (list != null && list.isNotEmpty()) {
                                    list[tabCurrentPosition].isSelect = true;
                                    tabLists = list;
                                    adapter?.setData(tabLists);
                                    isStartPlaying = true;
                                    // isStartPlaying is set first, so the first track starts as
                                    // soon as its list arrives when sound is on.
                                    getMP3DataList(list[0].id);
                                }
                            }
                        }
                    }
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    mHandler.post {
                        showToast("数据请求失败，$error")
                    }
                }
            })
    }

    /**
     * Saves the entry under the app's movies directory as qingsong/mp4/<id> and creates the empty
     * file before the transfer. On the error path, success rewrites slot errorPosition. Otherwise
     * it appends the entry once and chains further downloads.
     */
    private fun downLoadMp4(mp4Data: HypnosisAudioBean.Data, i: Int = 0, isError: Boolean = false) {
        var mp4DownFile =
            File(mainActivity.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                .toString() + "/qingsong/mp4/" + mp4Data.id);
        if (!mp4DownFile.exists()) {
            if (!mp4DownFile.parentFile.exists()) {
                mp4DownFile.parentFile.mkdirs()
            }
            mp4DownFile.createNewFile()
        }
        OkhttpHelper.fileDownLoad(
            mp4Data.url,
            mp4DownFile,
            MyApp.loginToken,
            mp4Data.key,
            i,
            object : IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess: downLoadMp4 mp4DownFile = $mp4DownFile")
                    handle.post {
                        // 下载成功
                        if (isError) {
                            mp4Data.file = mp4DownFile;
                            mp4DownLists[errorPosition] = mp4Data;
                            setMp4List(MP4DOWNKEY, mp4DownLists);
                            Log.d(TAG, "onSuccess: mp4DownLists error")
                        } else {
                            // Play the new file at once when nothing was downloaded before or the
                            // current index is past the downloaded ones, so the first launch
                            // doesn't wait for the whole chain; with the view gone the file is only kept.
                            if (view != null && (mp4DownLists.isEmpty() || mp4DownLists.size <= currentVideoPlay)) {
                                // 播放当前视频
                                initVideo(
                                    url = mp4Lists[currentVideoPlay].url,
                                    path = mp4DownFile.toString(),
                                    uri = Uri.parse(mp4DownFile.toString()),
                                    collection_status = mp4Data.collection_status
                                )
                            }
                            // An id already in the list ends the callback here, so a repeated
                            // download neither adds a duplicate nor extends the chain.
                            mp4DownLists.forEachIndexed { index, data ->
                                if (data.id == mp4Data.id) {
                                    Log.d(TAG, "onSuccess: mp4DownLists for")
                                    return@post
                                }
                            }
                            mp4Data.file = mp4DownFile;
                            mp4DownLists.add(mp4Data);
                            Log.d(TAG, "onSuccess: mp4DownLists size = ${mp4DownLists.size}")
                            setMp4List(MP4DOWNKEY, mp4DownLists);
                            // Chains downloads until five files are on disk or the server list
                            // runs out. Example: with 8 server videos, entries 0 to 4 arrive one
                            // after another, and later ones come only from nextVideo.
                            if (mp4DownLists.size < 5 && mp4DownLists.size < mp4Lists.size) {
                                downLoadMp4(mp4Lists[mp4DownLists.size], mp4DownLists.size);
                            }
                        }
                    }
                }

                override fun onFailed(error: Any?) {
                    handle.post {
                        dismissLoading()
                        // Only timeouts are retried, with the next entry not yet downloaded, while
                        // one is left; any other failure just closes the loading dialog.
                        if (error.toString().contains("timeout") && mp4DownLists.size < mp4Lists.size) {
                            downLoadMp4(mp4Lists[mp4DownLists.size], mp4DownLists.size)
                        }
                    }
                }
            })
    }

    /**
     * All audio downloads share the one file qingsong/mp3/1.m3u8 under the documents directory, so
     * each download overwrites the last and then plays it.
     */
    @Throws(IOException::class)
    private fun downLoadMp3(url: String) {
        var mp3File =
            File(mainActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                .toString() + "/qingsong/mp3/1.m3u8");
        if (!mp3File.exists()) {
            if (!mp3File.parentFile.exists()) {
                mp3File.parentFile.mkdirs()
            }
            mp3File.createNewFile()
        }
        OkhttpHelper.fileDownLoad(
            url,
            mp3File,
            MyApp.loginToken,
            object : IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess: downLoadMp3 downLoadMp3 = $mp3File")
                    handle.post {
                        // A reply after the view is gone has nothing left to show.
                        if (view == null) return@post
                        playMedia(mp3File.toString(), isLoop = true);
                    }
                }

                override fun onFailed(error: Any?) {
                    handle.post {
                        dismissLoading()
                    }
                }
            })
    }

    /**
     * Reloads the stored list and replaces each entry whose id appears in the server list with the
     * server's version. The local file reference is carried over, so titles and collection status
     * refresh. Stored entries missing from the server list are kept as they were. The current
     * video's icon is updated and the result persisted.
     */
    private fun updateMp4DownData() {
        mp4DownLists = getMp4List(MP4DOWNKEY);
        //更新
        for (j in 0..mp4Lists.size - 1) {
            for (i in 0..mp4DownLists.size - 1) {
                if (mp4DownLists[i].id == mp4Lists[j].id) {
                    val file: File? = mp4DownLists[i].file;
                    mp4DownLists[i] = mp4Lists[j];
                    mp4DownLists[i].file = file;
                }
            }
        }
        collectionStatus = mp4DownLists[currentVideoPlay].collection_status;
        showCollectionStatus(collectionStatus)
        setMp4List(MP4DOWNKEY, mp4DownLists);
    }

}
