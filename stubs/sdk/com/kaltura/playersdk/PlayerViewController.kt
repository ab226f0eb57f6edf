// Stand-in for the Kaltura player SDK's player view (a renderer that can't be had here): keeps its configuration,
// answers the stream URL, plays a clock instead of video and reports its states on the main looper.
package com.kaltura.playersdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.FrameLayout
import com.kaltura.playersdk.events.KPlayerState

class KPError(val errorMsg: String)

interface KMediaControl {
    val isPlaying: Boolean
    // Milliseconds
    val currentPosition: Long
    fun start()
    fun pause()
}

class PlayerViewController(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var stateListener: ((PlayerViewController, KPlayerState) -> Unit)? = null
    private var playheadListener: ((PlayerViewController, Long) -> Unit)? = null
    private var errorListener: ((PlayerViewController, KPError) -> Unit)? = null

    lateinit var config: KPPlayerConfig
        private set
    var isFullScreen = false
        private set

    private var playing = false
    private var position = 0L // at the last start, pause or release
    private var startedAt = 0L
    private var resumeOnResume = false

    // While playing, the playhead is reported every second
    private val tick = object : Runnable {
        override fun run() {
            playheadListener?.invoke(this@PlayerViewController, mediaControl.currentPosition)
            mainHandler.postDelayed(this, 1000)
        }
    }

    val mediaControl: KMediaControl = object : KMediaControl {
        override val isPlaying: Boolean
            get() = playing

        override val currentPosition: Long
            get() = if (playing) position + SystemClock.uptimeMillis() - startedAt else position

        override fun start() {
            if (!playing) {
                startedAt = SystemClock.uptimeMillis()
                playing = true
                mainHandler.postDelayed(tick, 1000)
                report(KPlayerState.PLAYING)
            }
        }

        override fun pause() {
            if (playing) {
                stop()
                report(KPlayerState.PAUSED)
            }
        }
    }

    // The stream the player would load: "<endpoint>/p/<partner>/playManifest/entryId/<entry>/format/applehttp[/ks/<ks>]/a.m3u8"
    val videoUrl: String
        get() = config.serverURL.trimEnd('/') + "/p/${config.partnerId}/playManifest/entryId/${config.entryId}/format/applehttp" +
                (config.ks?.let { "/ks/$it" } ?: "") + "/a.m3u8"

    fun loadPlayerIntoActivity(activity: Activity) {
        // Nothing to attach: the stand-in loads no web player into the activity.
    }

    /**
     * Loads the entry: LOADED, READY, then playback starts (PLAYING). Without an entry id an error is reported instead.
     */
    fun initWithConfiguration(config: KPPlayerConfig) {
        this.config = config
        if (config.entryId.isEmpty()) {
            mainHandler.post { errorListener?.invoke(this, KPError("No entry id in the player configuration")) }
            return
        }
        report(KPlayerState.LOADED)
        report(KPlayerState.READY)
        mediaControl.start()
    }

    fun changeConfiguration(config: KPPlayerConfig) {
        this.config = config
    }

    /**
     * "onOpenFullScreen" / "onCloseFullScreen" switch full screen; "playerPlayEnd" tells the player the media ended.
     */
    fun sendNotification(name: String, params: String?) {
        // params is ignored and other names do nothing here, whereas the Kaltura player passes
        // every notification and its params on to its web player.
        when (name) {
            "onOpenFullScreen" -> isFullScreen = true
            "onCloseFullScreen" -> isFullScreen = false
            "playerPlayEnd" -> {
                stop()
                report(KPlayerState.ENDED)
            }
        }
    }

    fun setOnKPStateChangedEventListener(listener: (PlayerViewController, KPlayerState) -> Unit) {
        stateListener = listener
    }

    fun setOnKPPlayheadUpdateEventListener(listener: (PlayerViewController, Long) -> Unit) {
        playheadListener = listener
    }

    fun setOnKPErrorEventListener(listener: (PlayerViewController, KPError) -> Unit) {
        errorListener = listener
    }

    fun setOnKPFullScreenToggledEventListener(listener: (PlayerViewController, Boolean) -> Unit) {
        // The stand-in has no full-screen button of its own, so this never fires.
    }

    /**
     * Keeps the position; playback restarts on resumePlayer only if asked here and it was playing.
     */
    fun releaseAndSavePosition(shouldResumeState: Boolean) {
        resumeOnResume = shouldResumeState && playing
        stop()
    }

    fun resumePlayer() {
        if (resumeOnResume) {
            resumeOnResume = false
            mediaControl.start()
        }
    }

    fun removePlayer() {
        stop()
        mainHandler.removeCallbacksAndMessages(null)
        stateListener = null
        playheadListener = null
        errorListener = null
    }

    private fun stop() {
        position = mediaControl.currentPosition
        playing = false
        mainHandler.removeCallbacks(tick)
    }

    private fun report(state: KPlayerState) {
        mainHandler.post { stateListener?.invoke(this, state) }
    }
}
