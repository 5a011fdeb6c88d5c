/*
 * Runs the video trim editing screen: it reads the content id, URI and a starting range from the
 * launching intent, shows the video with a timeline range bar, and hands clicks, conversion events
 * and view-model results to EditorActionCallback instances that are told apart by an integer code.
 * A conversion session is created at startup, and its completion and progress events are observed
 * only when the session and those events exist. A java.util.Timer drives periodic frame reloads.
 * It is rebuilt in onResume and cancelled in onPause, but only once a timer has been assigned.
 * onPause also cancels the pending conversion future and shows the upload dialog, whose buttons
 * lead back to progressSendLog and cancelConversion.
 */
package co.kr.garrera.android.imageselect.view

import app.imageselect.binding.VideoTrimBindingBase
import app.imageselect.work.EditorBackPressCallback
import app.imageselect.work.CallbackObserver
import app.imageselect.work.EditorActionCallback
import app.imageselect.work.EditorTimerTask
import work.PlayButtonAnimationListener
import app.imageselect.work.PlaybackPositionSync
import app.imageselect.work.ProgressVisibilityTask
import app.media.MediaUtils
import click.ClickUtils
import app.ui.AppUtils
import convert.ConvertOptions
import convert.ConvertSession
import convert.ConvertViewModel

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import co.kr.garrera.android.CtApplication
import co.kr.garrera.android.R

import androidx.core.view.updateLayoutParams

import androidx.appcompat.app.AppCompatActivity

import java.util.Timer

import dialog.DialogUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import analytics.AnalyticsTracker

class ImageEditorActivity : AppCompatActivity() {
    lateinit var binding: VideoTrimBindingBase
    val convertOptions: ConvertOptions = MediaUtils.convertOptions
    /**
     * Holds the mode from the previous onTimelinePositionChanged call, so that a change out of
     * mode 2 or 4 can be detected.
     */
    var timelineMode = 0
    val onBackPressedCallback = EditorBackPressCallback(this, 0)

    lateinit var contentUUID: String
    lateinit var viewModel: ConvertViewModel
    lateinit var contentURI: String
    private lateinit var playButtonAnimation: AnimationSet
    /**
     * Initial position from the intent. It is used once by onTimelinePositionChanged and then
     * reset to 0.
     */
    var timeFromPosition: Long = 0L
    var timeToPosition: Long = 0L
    var playing = false
    var mediaPlayer: MediaPlayer? = null
    var videoConverter: ConvertSession? = null

    lateinit var timer: Timer
    /**
     * Stays true after the timer is cancelled, because it only checks that the lateinit field was
     * ever assigned.
     */
    val isTimerStarted: Boolean get() = ::timer.isInitialized

    override fun finish() {
        super.finish()
        // Passing 0 for both resources turns off the closing transition animation.
        overridePendingTransition(0, 0)
    }

    fun showCancelDialog() {
        logEvent("editMovie_bottomCta_cancel_click", 0)
        val title = getString(R.string.move_image)
        val message = getString(R.string.cancel_editing_message)
        val confirmText = getString(R.string.confirm)
        DialogUtils.showConfirmDialog(this, title, message, confirmText, EditorActionCallback(this, 2))
    }

    fun getPlayButtonAnimation(): AnimationSet = playButtonAnimation

    /**
     * Only the editMovie_view and uploadProgress events add parameters; any other name is sent
     * with an empty bundle. Any exception, including an unset viewModel, is printed instead of
     * thrown, so analytics can never crash the screen.
     */
    fun logEvent(eventName: String, runtime: Int) {
        try {
            val bundle = Bundle()
            when (eventName) {
                "editMovie_view" -> {
                    bundle.putInt("runtime", runtime)
                }
                "editMovie_timeline_handle_click" -> {
                }
                "editMovie_uploadProgress_view" -> {
                    val currentTimeMillis = System.currentTimeMillis()
                    val loadingStart = viewModel.loadingStart.value
                    // Integer division truncates toward zero, so a loadingStart of 10000 and a
                    // current time of 13500 give 3.
                    val elapsedTimeSeconds = (currentTimeMillis - loadingStart) / 1000L
                    bundle.putString("loadingTime", "" + elapsedTimeSeconds + "초")
                }
                "editMovie_uploadProgress_cancel_click" -> {
                    val currentTimeMillis = System.currentTimeMillis()
                    val loadingStart = viewModel.loadingStart.value
                    val elapsedTimeSeconds = (currentTimeMillis - loadingStart) / 1000L
                    bundle.putString("loadingTime", "" + elapsedTimeSeconds + "초")
                }
            }
            AnalyticsTracker.instance.client.logEvent(bundle, null, eventName, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A missing intent extra becomes "" or 0L. An empty URI shows a toast and the cancel dialog
     * instead of starting the progress task.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = getLayoutInflater()
        binding = VideoTrimBindingBase.inflate(inflater)
        setContentView(binding.getRoot())
        viewModel = ViewModelProvider(this)[ConvertViewModel::class.java]
        AppUtils.collectFlowInLifecycle(this, viewModel.resultFlow, EditorActionCallback(this, 3))
        contentUUID = getIntent().getStringExtra("contentUUID") ?: ""
        contentURI = getIntent().getStringExtra("contentURI") ?: ""
        timeFromPosition = getIntent().getLongExtra("timeFromPosition", 0L)
        timeToPosition = getIntent().getLongExtra("timeToPosition", 0L)
        if (contentURI.length == 0) {
            val message = getString(R.string.cannot_find_video)
            Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show()
            showCancelDialog()
        } else {
            val parsedUri = Uri.parse(contentURI)
            val scope = lifecycleScope
            scope.launch(Dispatchers.Main) { ProgressVisibilityTask(this@ImageEditorActivity, parsedUri).run() }
        }
        binding.backButton.setOnClickListener { showCancelDialog() }
        val onNextClickListener = EditorActionCallback(this, 4)
        val uploadTextView = binding.uploadTextView
        // The throttled listeners guard the upload and play/pause actions against rapid repeated
        // taps.
        ClickUtils.setOnThrottledClickListener(uploadTextView, onNextClickListener)
        val playPauseListener = EditorActionCallback(this, 5)
        val videoView = binding.videoView
        ClickUtils.setOnThrottledClickListener(videoView, playPauseListener)
        // Registering with this lifecycle owner ties the back callback to the activity and removes
        // it when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        val session = ConvertSession.create(getApplication())
        videoConverter = session
        if (session != null) {
            val completeFlow = session.completeEvent
            if (completeFlow != null) {
                val completeCallback = EditorActionCallback(this, 0)
                completeFlow.observe(this, CallbackObserver(completeCallback))
            }
        }
        val converter = videoConverter
        if (converter != null) {
            val progressFlow = converter.progressEvent
            if (progressFlow != null) {
                val progressCallback = EditorActionCallback(this, 1)
                progressFlow.observe(this, CallbackObserver(progressCallback))
            }
        }
        videoConverter = ConvertSession.create(getApplication())
        AppUtils.enterImmersiveMode(this)

        // The bottom spacer takes the navigation bar height only when that height is nonzero, and
        // otherwise keeps its layout height.
        if (AppUtils.getNavigationBarHeight(this) != 0) {
            val paddingView = binding.bottomNavigationSpacing
            paddingView.updateLayoutParams { height = AppUtils.getNavigationBarHeight(this@ImageEditorActivity) }
        }
    }

    public override fun onDestroy() {
        videoConverter = null
        // The timer is lateinit, so it can be cancelled only if one was ever created.
        if (::timer.isInitialized) {
            timer.cancel()
        }
        binding.videoView.setVideoURI(null)
        binding.videoView.stopPlayback()
        super.onDestroy()
    }

    public override fun onPause() {
        super.onPause()
        val app = this.application
        // The shared reference is cleared only if it still points at this activity, so an activity
        // that registered itself later is not overwritten.
        if (app is CtApplication && this == app.currentActivity) {
            app.currentActivity = null
        }
        if (!::timer.isInitialized) {
            return
        }
        try {
            AppUtils.showUploadDialog(
                this, false,
                confirmCallback = ::progressSendLog,
                cancelCallback = ::cancelConversion
            )
            val future = videoConverter?.future
            if (future != null) {
                // Passing false lets a conversion that is already running finish without being
                // interrupted.
                future.cancel(false)
            }
            pausePlayback()
            timer.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    public override fun onResume() {
        super.onResume()
        val app = this.application
        if (app is CtApplication) {
            app.currentActivity = this
        }
        // The timer is only restarted when one was created before.
        if (!::timer.isInitialized) {
            return
        }
        // A cancelled java.util.Timer cannot take new tasks, so a new one is built here. The task
        // first runs after 100 ms and then every 50 ms.
        timer = Timer(false)
        timer.scheduleAtFixedRate(EditorTimerTask(this, EditorTimerTask.KIND_FRAME_RELOAD), 100L, 50L)
        setPlayButtonVisible(false)
    }

    /**
     * True shows the start icon and fades it from full opacity to none over 2000 ms; fillAfter
     * keeps it hidden afterwards. False stops any fade and shows the stop icon at full opacity.
     */
    fun setPlayButtonVisible(isVisible: Boolean) {
        if (isVisible) {
            binding.playButton.setImageDrawable(getDrawable(R.drawable.ic_video_play_start))
            val alphaAnimation = AlphaAnimation(1.0f, 0.0f)
            alphaAnimation.setInterpolator(AccelerateInterpolator())
            alphaAnimation.setDuration(2000L)
            playButtonAnimation = AnimationSet(false)
            playButtonAnimation.setAnimationListener(PlayButtonAnimationListener())
            playButtonAnimation.setFillAfter(true)
            playButtonAnimation.addAnimation(alphaAnimation)
            binding.playButton.startAnimation(playButtonAnimation)
        } else {
            // The animation only exists after a call with true, so the check avoids an
            // uninitialized lateinit access.
            if (::playButtonAnimation.isInitialized) {
                playButtonAnimation.cancel()
                binding.playButton.clearAnimation()
            }
            binding.playButton.setAlpha(1.0f)
            binding.playButton.setImageDrawable(getDrawable(R.drawable.ic_video_play_stop))
        }
    }

    /**
     * Example: if the intent gave 5000 and the first call passes 0, the bar is set to 5000 and the
     * field becomes 0, so later calls use newPosition. Moving from mode 2 or 4 to mode 0 logs a
     * handle click. Modes 2 and 4 snap the bar to its start time, and every other mode reloads
     * frames.
     */
    fun onTimelinePositionChanged(newPosition: Long, currentMode: Int) {
        if (timeFromPosition != 0L) {
            binding.timelineRangeBar.setPosition(timeFromPosition)
            timeFromPosition = 0L
        } else {
            binding.timelineRangeBar.setPosition(newPosition)
        }
        if (currentMode == 0 && (timelineMode == 2 || timelineMode == 4)) {
            logEvent("editMovie_timeline_handle_click", 0)
        }
        timelineMode = currentMode
        if (currentMode == 2 || currentMode == 4) {
            binding.timelineRangeBar.setPosition(binding.timelineRangeBar.getTimeFrom())
        } else {
            loadFrames()
        }
    }

    fun loadFrames() {
        // The task runs on the main dispatcher in a new scope, not in lifecycleScope.
        CoroutineScope(Dispatchers.Main).launch { PlaybackPositionSync(this@ImageEditorActivity).run() }
    }

    fun pausePlayback() {
        try {
            // The icon switch happens only when a player exists. Errors from pause are printed and
            // swallowed.
            if (mediaPlayer != null) {
                if (mediaPlayer != null) {
                    mediaPlayer?.pause()
                }
                setPlayButtonVisible(false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Used as the upload dialog's cancel action. It logs the cancel, cancels the future without
     * interrupting it and dismisses the shared dialog.
     */
    fun cancelConversion() {
        logEvent("editMovie_uploadProgress_cancel_click", 0)
        val future = videoConverter?.future
        if (future != null) {
            future.cancel(false)
        }
        AppUtils.uploadDialog.dismiss()
    }

    /**
     * Used as the upload dialog's confirm action. It stores the current time in the view model's
     * startTime before logging.
     */
    fun progressSendLog() {
        viewModel.startTime.value = System.currentTimeMillis()
        logEvent("editMovie_uploadProgress_view", 0)
    }
}
