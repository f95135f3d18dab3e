// Stand-in for GSYVideoPlayer (not served; the real one decodes natively): a player view that
// plays its url through android.media.MediaPlayer, with the library's state values.
package com.shuyu.gsyvideoplayer.video.base

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack

open class GSYVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var currentState = CURRENT_STATE_NORMAL
        private set
    var isLooping = false
        set(value) {
            field = value
            mediaPlayer?.isLooping = value
        }
    /**
     * Stored but never read by this view, so nothing is locked to landscape, whereas the library
     * uses it to hold full screen in landscape.
     */
    var isLockLand = false
    /**
     * Never read: this view requests no audio focus, so losing focus neither pauses nor releases
     * playback, unlike the library, which handles focus and uses this flag to decide whether to
     * release.
     */
    private var releaseWhenLossAudio = true
    private var url: String? = null
    private var callBack: GSYSampleCallBack? = null
    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false
    private var seekOnStart = 0L

    val currentPlayer: GSYVideoView
        get() = this

    /** The length in ms, once prepared. */
    val duration: Int
        get() = if (prepared) mediaPlayer?.duration ?: 0 else 0

    val currentPositionWhenPlaying: Long
        get() = if (prepared) mediaPlayer?.currentPosition?.toLong() ?: 0 else 0

    fun setVideoAllCallBack(callBack: GSYSampleCallBack) {
        this.callBack = callBack
    }

    fun setReleaseWhenLossAudio(release: Boolean) {
        releaseWhenLossAudio = release
    }

    /** Sets the url to play; playback starts with [startPlayLogic]. */
    fun setUp(url: String, cacheWithPlay: Boolean, title: String): Boolean {
        // cacheWithPlay and title are ignored: the url is streamed by MediaPlayer with no disk
        // cache, whereas the library can cache while playing.
        release()
        this.url = url
        return true
    }

    /** Prepares the url and plays it from the start, or from the position set before. */
    fun startPlayLogic() {
        val source = url ?: return
        release()
        val player = MediaPlayer()
        mediaPlayer = player
        player.isLooping = isLooping
        player.setOnPreparedListener {
            prepared = true
            GSYVideoManager.instance().attach(it)
            if (seekOnStart > 0) it.seekTo(seekOnStart.toInt())
            seekOnStart = 0
            it.start()
            currentState = CURRENT_STATE_PLAYING
            callBack?.onPrepared(source)
        }
        player.setOnCompletionListener {
            currentState = CURRENT_STATE_AUTO_COMPLETE
            callBack?.onAutoComplete(source)
        }
        player.setOnErrorListener { _, what, extra ->
            Log.e(TAG, "play error $what/$extra: $source")
            currentState = CURRENT_STATE_ERROR
            callBack?.onPlayError(source)
            true
        }
        try {
            player.setDataSource(source)
            currentState = CURRENT_STATE_PREPAREING
            player.prepareAsync()
        } catch (e: Exception) {
            Log.e(TAG, "startPlayLogic: $e")
            currentState = CURRENT_STATE_ERROR
            callBack?.onPlayError(source)
        }
    }

    /** The position to go to when playback starts or resumes next. */
    fun setCurrentPosition(position: Int) {
        seekOnStart = position.toLong()
    }

    fun seekTo(position: Long) {
        if (prepared) mediaPlayer?.seekTo(position.toInt()) else seekOnStart = position
    }

    fun onVideoPause() {
        val player = mediaPlayer ?: return
        if (currentState == CURRENT_STATE_PLAYING) {
            player.pause()
            currentState = CURRENT_STATE_PAUSE
        }
    }

    fun onVideoResume() {
        val player = mediaPlayer ?: return
        if (currentState == CURRENT_STATE_PAUSE || currentState == CURRENT_STATE_AUTO_COMPLETE) {
            if (seekOnStart > 0) player.seekTo(seekOnStart.toInt())
            seekOnStart = 0
            player.start()
            currentState = CURRENT_STATE_PLAYING
        }
    }

    /** Stops and returns to the state before [startPlayLogic], keeping the url. */
    fun onVideoReset() {
        release()
    }

    fun release() {
        mediaPlayer?.let {
            GSYVideoManager.instance().detach(it)
            it.release()
        }
        mediaPlayer = null
        prepared = false
        currentState = CURRENT_STATE_NORMAL
    }

    companion object {
        private const val TAG = "GSYVideoView"
        const val CURRENT_STATE_NORMAL = 0
        const val CURRENT_STATE_PREPAREING = 1
        const val CURRENT_STATE_PLAYING = 2
        /**
         * No code here ever sets this state, because buffering is not tracked, whereas the
         * library's player enters it when buffering starts.
         */
        const val CURRENT_STATE_PLAYING_BUFFERING_START = 3
        const val CURRENT_STATE_PAUSE = 5
        const val CURRENT_STATE_AUTO_COMPLETE = 6
        const val CURRENT_STATE_ERROR = 7
    }
}
