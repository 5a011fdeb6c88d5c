/*
 * Hosts the web app in a WebView behind a native splash screen, and bridges the page to native
 * features such as media picking, permissions, location, heading, sharing and push tokens. The
 * splash shows a default image, an image banner, a full-screen image or a video, chosen by
 * renderMode. It closes only when dismissSplashIfReady sees apiLoaded, mediaReady and webViewReady
 * all set, plus the done flag for the current mode (imageDone or videoDone). handleIntent builds
 * the start URL from the launch intent and calls initWebView the first time, or loadUrl once
 * alreadyInitialized is set. Lifecycle callbacks pause and resume the WebView, the splash player,
 * the display timer and the location and heading listeners. Page callbacks go through
 * callJsFunction, which posts them to the main thread.
 */
package co.kr.garrera.android

import analytics.AmplitudeHolder
import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.SessionLogger
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import callback.ForegroundCollector
import callback.NotificationChannelSetup
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.webkit.WebViewCompat
import callback.BackPressedHandler
import callback.FatalErrorRunnable
import callback.ForegroundCollectTask
import callback.JsCallRunnable
import callback.PreDrawCallback
import dispatch.RunnableTask
import callback.SuccessCallback
import callback.SystemBarsRunnable
import callback.TaskCompleteCallback
import co.ab180.airbridge.Airbridge
import co.kr.garrera.android.model.ShopInfo
import co.kr.garrera.android.model.WebviewEventInfo
import com.adjust.sdk.Adjust
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.perf.metrics.Trace
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import databinding.ActivityMainBinding
import geolocation.GeolocationStreamHelper
import heading.HeadingState
import app.imageupload.ImageSelectViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import location.UploadLocation
import picker.PickError
import picker.PickPlan
import splash.BannerItem
import splash.BannerType
import splash.FailureSource
import splash.FallbackPlan
import splash.FallbackTarget
import splash.ImageSize
import transition.FadeTransitionFactory
import app.ui.AppUtils
import util.ToastUtils
import viewmodel.LogSendTask
import viewmodel.LogViewModel
import viewmodel.MainViewModel
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before setContentView; any member that touches a view before that point
     * throws UninitializedPropertyAccessException.
     */
    lateinit var viewBinding: ActivityMainBinding

    // ============================================================
    // Upload State
    // ============================================================

    var pendingUploadRequest: FileUploadParam? = null
    /**
     * Pending WebView file-chooser result. onActivityResult passes it the parsed result for
     * request code 1098 with RESULT_OK. For most other results it passes null, which lets the page
     * open the chooser again. The field is cleared after either call.
     */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    // ============================================================
    // Splash / WebView Readiness
    // ============================================================

    @Volatile
    var splashUiHidden = false
    @Volatile
    var defaultSplashShown = false
    /**
     * Cleared by initWebView at the start of each load. It is volatile like the other splash
     * readiness flags.
     */
    @Volatile
    var webLoadFailed = false
    /**
     * Created in onCreate. onResume reads it again to check for updates, so onCreate must have run
     * first.
     */
    lateinit var mAppUpdateManager: AppUpdateManager
    /**
     * JS function name that sendWebViewVisibilityCallback calls once and then clears. When null,
     * that method runs the page's default window.__ct.onWebViewVisible hook instead.
     */
    var pendingVisibilityCallback: String? = null
    /**
     * Logo load running on Dispatchers.IO. hideBrandingLogo cancels it, and showBrandingLogo
     * cancels it before starting a new one, so at most one load is tracked at a time.
     */
    var brandingLogoJob: Job? = null
    /**
     * WebInitWatchTask for the current load. initWebView replaces it on every call, and
     * dismissSplashIfReady cancels it when the splash goes.
     */
    var webInitJob: Job? = null
    /**
     * Gate for sendWebViewVisibilityCallback. That method clears it before doing anything else, so
     * one set produces at most one callback.
     */
    @Volatile
    var webViewVisiblePending = false
    /**
     * Set by createNotificationChannel. onCreate observes viewModel.splashEvent only while this is
     * still false.
     */
    var notificationChannelCreated = false

    // ============================================================
    // Core Dependencies
    // ============================================================

    var app: CtApplication? = null
    lateinit var viewModel: MainViewModel
    lateinit var logViewModel: LogViewModel
    var savedState: Bundle? = null

    // ============================================================
    // UI / Splash Controller
    // ============================================================

    var customView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    var fullscreenContainer: FullscreenContainer? = null
    /**
     * Created at the end of onCreate, together with the back-press dispatcher callback.
     */
    var backPressHandler: BackPressHelper? = null
    /**
     * Bound in onCreate. setUploadOptions writes the page's upload limits and callback into it,
     * and resetUploadState cancels its upload.
     */
    lateinit var uploadViewModel: ImageSelectViewModel
    /**
     * Latch for reportFatalError: once set, later fatal reports on this activity only log and
     * return.
     */
    var fatalErrorInProgress = false
    var backPressedAt = 0L
    var backToast: Toast? = null

    // ============================================================
    // WebView Lifecycle / Init
    // ============================================================

    var webAppEngineLoaded = false
    /**
     * Set by init steps 2 and 3. Step 3 sends its start log only when step 2 has not already set
     * this.
     */
    var webAppInitStarted = false
    /**
     * Selects loadUrl over initWebView in handleIntent, and makes init step 2 return early.
     * initWebView sets it for URLs that do not contain the default domain.
     */
    @JvmField
    var alreadyInitialized = false
    /**
     * Replaced by restartSplashTimeout, which cancels the old job and starts a 1500 ms
     * SplashTimeoutTask. onDestroy cancels it.
     */
    var splashTimeoutJob: Job? = null
    /**
     * Set in onDestroy before the WebView is destroyed. onPause and onResume check it so they
     * never call onPause/onResume or timer methods on a destroyed WebView.
     */
    var webViewReleased = false

    // ============================================================
    // Splash Media State
    // ============================================================

    var durationJob: Job? = null
    /**
     * VideoWatchTask started by startVideoWatch. It is cancelled on fallback, on completeSplash
     * and on dismissal.
     */
    var videoJob: Job? = null
    var fullImageJob: Job? = null
    var bannerJob: Job? = null
    /**
     * elapsedRealtime when the display timer last started. It is 0 while stopped, and
     * stopDisplayTimer(true) needs it above 0 to work out the elapsed time.
     */
    var shownAtMillis = 0L
    /**
     * Mode whose display timer is running or paused. onResume restarts the timer only when this
     * still equals renderMode, and resetDisplayTimer clears it.
     */
    var pendingRenderMode: BannerType? = null
    /**
     * Request id of the full-screen image now shown. onFullImageFinished ignores callbacks with
     * any other id, so a late callback from an earlier image cannot end the current one.
     */
    @JvmField
    var fullImageIndex = 0
    /**
     * Request id of the banner now shown. It plays the same stale-callback role for
     * onBannerFinished.
     */
    @JvmField
    var bannerIndex = 0
    var splashJob: Job? = null
    /**
     * Video first-frame timeout started by prepareVideo. releasePlayer cancels it before releasing
     * the player, so the timeout cannot act on a player that is already gone.
     */
    var playerJob: Job? = null
    var fallbackDelayJob: Job? = null
    /**
     * Splash ExoPlayer. It exists only between prepareVideo and releasePlayer; onPause, onStop and
     * onResume use it through null-safe calls.
     */
    var player: ExoPlayer? = null
    @Volatile
    var splashDismissed = false
    /**
     * Cleared by releasePlayer, so a new player starts out unprepared.
     */
    var playerPrepared = false
    var pendingSplashDismiss = false
    var notificationPermissionAsked = false

    /**
     * Its job is started in onStart and cancelled in onStop.
     */
    val foregroundCollector = ForegroundCollector(this, this)

    // ============================================================
    // WebView Clients / Bridges
    // ============================================================
    @JvmField
    val permissionDeniedCode = "PERMISSION_DENIED"

    /**
     * initWebView sets its pendingUri before each loadUrl call.
     */
    val webClient = SplashWebViewClient(this)
    /**
     * Exposed to pages as CtAppHost. uploadPickedMedia reads its visitLocation to tag uploads.
     */
    val javascriptHost = WebAppInterface(this, this)
    /**
     * Exposed to pages as appsFlyer, and adjustBridge below as adjust. Both are added in
     * initWebView.
     */
    val appsFlyerBridge = AppsFlyerBridge(this)
    val adjustBridge = AdjustBridge()
    /**
     * Receives the result of permission request code 2.
     */
    @JvmField
    val locationResponder = LocationResponder(this)
    /**
     * Receives the result of request code 5. onResume restarts it from resumeParam, and
     * onPause/onDestroy stop it.
     */
    @JvmField
    val geolocationHelper = GeolocationStreamHelper(this)
    /**
     * Unregistered in onPause and onDestroy. onResume subscribes it again when a param is kept and
     * no listener is active.
     */
    val sensorHelper = HeadingState(this)
    /**
     * Receives the result of permission request code 4.
     */
    @JvmField
    val contactsResponder = ContactsResponder(this)

    // ============================================================
    // Collections (Queues / Pending Actions)
    // ============================================================

    val webAppConfig: LinkedHashMap<String, Any> = LinkedHashMap()
    /**
     * New random id for each onCreate. handleIntent adds it as log_trace_id to every URL it
     * builds, and logAppEvent sends it with each log.
     */
    var logTraceId = ""
    /**
     * Last URL handed to the WebView by handleIntent; also used as the URL in init and fatal-error
     * logs.
     */
    var currentUrl = ""
    var fullScreenLayoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    /**
     * Splash mode. It picks which done flag dismissSplashIfReady checks, and only VIDEO has media
     * fallbacks in onSplashMediaFailed.
     */
    var renderMode = BannerType.DEFAULT
    /**
     * Display time left for a timed image. It is 2500 ms after each reset and is reduced by
     * stopDisplayTimer(true) when the activity pauses mid-display.
     */
    var remainingDisplayMillis = 2500L
    var videoBackgroundColor = -1
    /**
     * Splash phase. KEY_VISUAL_FALLBACK and COMPLETE make onSplashMediaFailed ignore further video
     * failures.
     */
    var splashState = PlaybackPhase.IDLE

    // ============================================================
    // Atomic Flags
    // ============================================================

    val imageDone = AtomicBoolean(true)
    /**
     * videoDone and imageDone both start true, meaning nothing is owed. While one is false for the
     * current mode, dismissSplashIfReady keeps the splash up. onSplashMediaFailed clears
     * videoDone, and resetDisplayTimer and showDefaultSplash set the flags back to true.
     */
    val videoDone = AtomicBoolean(true)
    /**
     * Shared with multipleMediaPicker. openMediaPicker writes dynamicMaxItems right before each
     * launch, and createIntent reads it at launch time.
     */
    val pickMultipleMediaContract = DynamicPickMultipleMedia()

    // ============================================================
    // ActivityResult Contracts
    // ============================================================

    val singleMediaPicker = registerForActivityResult(ActivityResultContracts.PickVisualMedia(), MainCallback(this, 1))

    /**
     * Launchers must be registered before the activity reaches STARTED. Registering them as field
     * initializers does that during construction.
     */
    val multipleMediaPicker = registerForActivityResult(pickMultipleMediaContract, MainCallback(this, 2))

    val editorListLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainCallback(this, 3))

    /**
     * Bound to uploadViewModel.status in onCreate.
     */
    val viewStateObserver = MainObserver(this, 0)
    /**
     * First of the three gates that dismissSplashIfReady needs together with mediaReady and
     * webViewReady.
     */
    val apiLoaded = AtomicBoolean(false)
    @JvmField
    val mediaReady = AtomicBoolean(false)
    /**
     * Set by hideLoadingIndicator when the web app has booted. initWebView sets it at once for
     * URLs outside the default domain.
     */
    @JvmField
    val webViewReady = AtomicBoolean(false)

    /** 비디오 재생 실패 시 키 비주얼 또는 기본 스플래시로 전환 */
    fun onSplashMediaFailed(item: BannerItem, source: FailureSource, reason: String) {
        // Only VIDEO mode has fallbacks; failures in any other mode are dropped.
        if (renderMode != BannerType.VIDEO) {
            return
        }
        val fallbackPhase = PlaybackPhase.KEY_VISUAL_FALLBACK
        // Stops a second player error from restarting a fallback that has already begun or a
        // splash that has completed. Non-video sources skip this check.
        if (source == FailureSource.VIDEO) {
            val phase = splashState
            if (phase == fallbackPhase || phase == PlaybackPhase.COMPLETE) {
                return
            }
        }
        val keyVisualUrl = item.keyVisualUrl
        // A video failure waits 1500 ms before acting. It picks the key visual when keyVisualUrl
        // has text and the thumbnail when it is blank. Any other source goes straight to the
        // default splash with no delay.
        val plan =
            when (source) {
                FailureSource.VIDEO ->
                    FallbackPlan(
                        if (keyVisualUrl.isBlank()) FallbackTarget.THUMBNAIL else FallbackTarget.KEY_VISUAL,
                        1500L,
                    )
                else -> FallbackPlan(FallbackTarget.DEFAULT, 0L)
            }
        val delayMillis = plan.delayMillis
        when (plan.target) {
            FallbackTarget.KEY_VISUAL -> {
                if (keyVisualUrl.isBlank()) {
                    completeSplash()
                    return
                }
                // The phase is marked before the player is released, so any VIDEO failure raised
                // from here on is dropped by the check above.
                splashState = fallbackPhase
                cancelFallbackDelay()
                videoJob?.cancel()
                releasePlayer()
                viewBinding.playerView.visibility = View.INVISIBLE
                // Holds dismissSplashIfReady in VIDEO mode until the flag is set true again.
                videoDone.set(false)
                // Flags 12 have bit 4 set (12 and 4 = 4), so forceLocalOverride is false and Glide
                // sizes the image to the view.
                loadImageWithDefaults(
                    this,
                    viewBinding.keyVisualImage,
                    item.keyVisualUrl,
                    KeyVisualLoadCallback(this, item, delayMillis),
                    SplashCallback(this, 1),
                    12,
                )
            }

            // Thumbnail path: the player is dropped and the key visual view is left visible with
            // the logo anchored to the video container. The video watchdog then restarts, and
            // FallbackDelayTask is scheduled with the plan's delay.
            FallbackTarget.THUMBNAIL -> {
                splashState = fallbackPhase
                cancelFallbackDelay()
                releasePlayer()
                viewBinding.playerView.visibility = View.INVISIBLE
                viewBinding.keyVisualImage.visibility = View.VISIBLE
                showBrandingLogo(item, R.id.video_container)
                videoDone.set(false)
                startVideoWatch()
                cancelFallbackDelay()
                fallbackDelayJob = lifecycleScope.launch(block = FallbackDelayTask(delayMillis, this, null))
            }

            // Any non-video failure ends the splash on the default image at once.
            FallbackTarget.DEFAULT -> completeSplash()
        }
    }

    /** 브랜딩 로고 숨김 */
    fun hideBrandingLogo() {
        // Cancelling first keeps a logo load still in flight from carrying on after the logo has
        // been hidden.
        brandingLogoJob?.cancel()
        brandingLogoJob = null
        viewBinding.brandingLogo.visibility = View.GONE
    }

    /** 앱 초기화 시 WebView Performance Trace 실행 */
    fun initWebView(url: String) {
        // WebView Performance 추적
        val trace = Trace.create("initWebView")
        trace.start()

        // May be null; the log line uses safe calls.
        val webViewPackageInfo = WebViewCompat.getCurrentWebViewPackage(this)
        SessionLogger.log(
            Log.DEBUG,
            "MAIN",
            "webViewPackageInfo. package:${webViewPackageInfo?.packageName}, version:${webViewPackageInfo?.versionName}",
        )

        val webView = viewBinding.webView

        // setting
        webView.settings.apply {
            domStorageEnabled = true
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            databaseEnabled = true
            allowContentAccess = true
            textZoom = 100
            builtInZoomControls = true
            setSupportZoom(true)
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            useWideViewPort = true
            mediaPlaybackRequiresUserGesture = false
        }

        webView.apply {
            webViewClient = webClient
            // With javaScriptCanOpenWindowsAutomatically set, window.open calls reach the chrome
            // client's onCreateWindow instead of loading in place.
            settings.setSupportMultipleWindows(true)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            webChromeClient = MainWebChromeClient(this@MainActivity, this@MainActivity)
            // Interfaces added here become visible to pages from the next load on, so they must be
            // added before the loadUrl call below.
            addJavascriptInterface(javascriptHost, "CtAppHost")
            addJavascriptInterface(appsFlyerBridge, "appsFlyer")
            addJavascriptInterface(adjustBridge, "adjust")
            Airbridge.setWebInterface(this, "")
        }

        // Third-party cookies are enabled for this WebView only, since the setting is per WebView.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // A plain substring test. Such URLs count as already initialized: webViewReady is set at
        // once, and init step 2 then returns early.
        if (!url.contains(AppGlobals.defaultDomain)) {
            alreadyInitialized = true
            webViewReady.set(true)
        }

        MobileAds.registerWebView(webView)

        // Per-load splash flags are reset before the new watch task starts, so it does not see
        // state from an earlier load.
        webInitJob?.cancel()
        splashUiHidden = false
        defaultSplashShown = false
        webLoadFailed = false
        webViewVisiblePending = false
        pendingVisibilityCallback = null
        webInitJob = lifecycleScope.launch(block = WebInitWatchTask(this, null))

        // Set before loadUrl so the client already has the URI when the first navigation reaches
        // it.
        webClient.pendingUri = Uri.parse(url)
        webView.loadUrl(url)
        trace.stop()
    }

    // ============================================================
    // Renderer readiness
    // ============================================================

    fun isBannerActive(index: Int): Boolean =
        renderMode == BannerType.IMAGE_BANNER && bannerIndex == index

    /**
     * Both checks also require the matching renderMode, so a finish callback for a mode that is no
     * longer active is ignored.
     */
    fun isFullImageActive(index: Int): Boolean =
        renderMode == BannerType.IMAGE_FULL && fullImageIndex == index

    fun openMediaPicker(request: FileUploadParam) {
        // The picker launchers and the state below are handled on the main thread only. A call
        // from any other thread is re-posted through runOnUiThread and returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(
                RunnableTask(
                    this,
                    24,
                    request,
                ),
            )
            return
        } else {
            // Stored before launch and taken once by uploadPickedMedia when the picker returns.
            pendingUploadRequest = request
            // 영상 취급 여부
            val mediaType =
                if (request.isIncludeVideos) {
                    ActivityResultContracts.PickVisualMedia.ImageAndVideo
                } else {
                    ActivityResultContracts.PickVisualMedia.ImageOnly
                }

            val pickVisualMediaRequest = PickVisualMediaRequest(mediaType)

            val fileUploadMaxCnt = request.file_upload_max_cnt
            val uploadedMedias = request.uploaded_medias
            // Slots left: with a maximum of 5 and 3 uploaded, 2 are left. A null list counts as 0,
            // and with a maximum of 3 and 5 uploaded, -2 becomes 0.
            val remaining = (fileUploadMaxCnt - (uploadedMedias?.size ?: 0)).coerceAtLeast(0)
            val exceeded = PickError.FILE_COUNT_EXCEEDED
            val plan =
                if (remaining == 0) {
                    PickPlan(0, false, exceeded)
                } else {
                    // Single select when exactly one slot is left or the maximum is 1 or less. For
                    // example, a maximum of 1 with nothing uploaded uses the single picker.
                    PickPlan(remaining, remaining == 1 || fileUploadMaxCnt <= 1, null)
                }

            // The request is dropped first, so no later picker result can upload against it.
            if (plan.error == exceeded) {
                pendingUploadRequest = null
                showMaxFileCountMessage(request.file_upload_max_cnt)
                return
            }

            if (plan.singleSelect) {
                singleMediaPicker.launch(
                    pickVisualMediaRequest,
                )
                return
            }

            // Here remaining is at least 2. For example, a maximum of 10 with 7 uploaded gives a
            // picker limit of 3.
            val allowed = plan.maxItems
            pickMultipleMediaContract.dynamicMaxItems = allowed
            multipleMediaPicker.launch(pickVisualMediaRequest)
        }
    }

    /** 와이드 이미지 표시 */
    fun showWideImage() {
        // A missing drawable hides the wide image instead of laying it out.
        val image = getDrawable(R.drawable.img_splash_wide)
            ?: run {
                viewBinding.wideImage.visibility = View.GONE
                return
            }

        layoutWideImage(image)
        viewBinding.wideImage.setImageDrawable(image)
        viewBinding.wideImage.visibility = View.VISIBLE
    }

    /** 이미지 렌더링 취소 */
    fun resetDisplayTimer() {
        // Passing false discards elapsed time instead of keeping it, so the next display starts
        // from the full 2500 ms.
        stopDisplayTimer(false)
        pendingRenderMode = null
        remainingDisplayMillis = 2500L
        imageDone.set(true)
    }

    /** 웹앱 초기화 단계 처리 */
    fun onWebAppInitStep(step: Int) {
        SessionLogger.log(Log.DEBUG, "MAIN", "onWebAppInitStep: $step")

        // Step 1 records that the engine loaded. Step 2 needs the engine loaded and no earlier
        // init. Step 3 always proceeds. Any other step is only logged.
        when (step) {
            1 -> {
                webAppEngineLoaded = true
                return
            }

            2 -> {
                SessionLogger.log(Log.DEBUG, "MAIN", "WEBAPP-INIT-STEP. step:$step, webAppEngineLoaded:$webAppEngineLoaded")

                if (alreadyInitialized) {
                    SessionLogger.log(Log.DEBUG, "MAIN", "WEBAPP-INIT-STEP. already initialized")
                    return
                }

                if (!webAppEngineLoaded) {
                    SessionLogger.log(Log.WARN, "SPLASH", "webAppInitStep: engine not loaded")
                    return
                }

                // Flags 2 clear bit 2, which drops the event info; the URL is kept.
                logAppEvent(
                    this,
                    "",
                    null,
                    currentUrl,
                    2
                )

                webAppInitStarted = true

                // A 0 ms delay still queues the runnable behind the work already on the main
                // looper, so it runs after this call returns.
                Handler(Looper.getMainLooper()).postDelayed(
                    WebAppInitRunnable(
                        this,
                        0,
                    ),
                    0,
                )
            }

            3 -> {
                // Sends the start log only if step 2 did not send it first.
                if (!webAppInitStarted) {
                    logAppEvent(
                        this,
                        "",
                        null,
                        currentUrl,
                        2
                    )
                }

                webAppInitStarted = true

                Handler(Looper.getMainLooper()).postDelayed(
                    WebAppInitRunnable(
                        this,
                        1,
                    ),
                    0,
                )
            }
        }
    }

    /** Player 또는 Media 리소스를 안전하게 제거 */
    fun releasePlayer() {
        // The timeout job is cancelled before the release, and the view is detached from the
        // player. With no player, only the fields are reset.
        playerJob?.cancel()
        player?.release()
        player = null
        viewBinding.playerView.player = null
        playerPrepared = false
    }

    /**
     * Returns the permission state as it stands now, never the outcome of a request. That outcome
     * arrives in onRequestPermissionsResult under requestCode.
     */
    fun checkLocationPermission(requestCode: Int): Int {
        val permission = Manifest.permission.ACCESS_FINE_LOCATION

        val permissionCheck = ContextCompat.checkSelfPermission(this, permission)

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return permissionCheck
        }

        // When Android asks for a rationale, a dialog with a settings button is shown instead of a
        // request, and the current state is returned.
        return if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("위치 정보 사용을 원하시면 휴대폰 설정에서 샘플앱의 위치정보 사용 권한을 허용해주시기 바랍니다.")
            builder.setCancelable(false)
            builder.setPositiveButton("허용하러 가기", LocationDialogListener(this, requestCode))
            builder.setNegativeButton("닫기", LocationPermissionDialogListener(requestCode, this))
            val dialog = builder.create()
            dialog.setTitle("위치 정보를 사용할 수 없습니다.")
            dialog.show()

            permissionCheck
        } else {
            // The request is marked before asking, so PermissionRequestHelper can see it has been
            // made.
            PermissionRequestHelper.markRequested(this)

            ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
            permissionCheck
        }
    }

    /** Gradient Layer 숨김 */
    fun hideGradient() {
        // Height 0 as well as GONE, so layoutGradient has to set a height again before the view
        // shows.
        val params = viewBinding.gradientView.layoutParams as FrameLayout.LayoutParams

        params.height = 0
        viewBinding.gradientView.layoutParams = params
        viewBinding.gradientView.visibility = View.GONE
    }

    /** Media / Player 상태 초기화 */
    fun resetSplashMedia() {
        // Stops every splash job and timer before touching views, so no pending job repaints media
        // that is being cleared.
        splashJob?.cancel()
        cancelFallbackDelay()
        videoJob?.cancel()
        stopDisplayTimer(clip = false)
        pendingRenderMode = null
        remainingDisplayMillis = 2500L
        imageDone.set(true)
        fullImageJob?.cancel()
        fullImageJob = null
        bannerJob?.cancel()
        bannerJob = null
        fullImageIndex = 0
        bannerIndex = 0
        splashState = PlaybackPhase.IDLE

        hideBrandingLogo()
        releasePlayer()

        videoBackgroundColor = -1
        viewBinding.mainLayout.setBackgroundColor(android.graphics.Color.WHITE)

        val requestManager = Glide.with(this)
        requestManager.clear(viewBinding.wideImage)
        viewBinding.wideImage.visibility = View.GONE

        // Same geometry that layoutVideoContainer gives when the video size is unknown: 200 dp
        // high at contentWidth, pinned to the bottom of the parent.
        val contentParams = viewBinding.videoContainer.layoutParams as ConstraintLayout.LayoutParams

        contentParams.apply {
            width = contentWidth()
            height = dpToPx(200f)
            topToTop = ConstraintLayout.LayoutParams.UNSET
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            setMargins(0, 0, 0, 0)
        }

        viewBinding.videoContainer.layoutParams = contentParams
        viewBinding.playerView.resizeMode =
            AspectRatioFrameLayout.RESIZE_MODE_FIT
        viewBinding.keyVisualImage.scaleType =
            ImageView.ScaleType.FIT_CENTER

        hideGradient()
    }

    /** Splash UI 완전 종료 처리 */
    fun hideSplashMedia() {
        // INVISIBLE keeps the key visual and player views in layout, while the other splash views
        // are removed with GONE.
        resetSplashMedia()

        viewBinding.defaultSplashImage.visibility = View.GONE
        viewBinding.bannerImage.visibility = View.GONE
        viewBinding.fullImage.visibility = View.GONE
        viewBinding.videoContainer.visibility = View.GONE
        viewBinding.keyVisualImage.visibility = View.INVISIBLE
        viewBinding.playerView.visibility = View.INVISIBLE
    }

    fun saveBitmapToCache(bitmap: Bitmap): Uri {
        val now = System.currentTimeMillis()
        // The file name is the current time in milliseconds, under cache/file.
        val fileName = "$now.png"

        val directory = File(cacheDir.toString() + "/file")

        if (!directory.exists()) {
            directory.mkdirs()
        }

        val file = File("$directory/$fileName")

        // Failures are only printed; the content URI below is still built for the file path.
        try {
            file.createNewFile()
            FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            applicationContext.let { context ->
                MediaScannerConnection.scanFile(context, arrayOf(file.toString()), null, null)
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The authority must match the FileProvider declared in the manifest, or getUriForFile
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(applicationContext, "co.kr.garrera.android.fileprovider", file)
    }

    fun sendWebViewVisibilityCallback() {
        if (!webViewVisiblePending) {
            return
        }

        webViewVisiblePending = false

        // The pending flag is already cleared here, so a call made while finishing uses up the
        // callback without sending it.
        if (isFinishing || isDestroyed) {
            return
        }

        val callbackFunction = pendingVisibilityCallback
        pendingVisibilityCallback = null

        if (callbackFunction != null) {
            Log.d("SPLASH_V3", "✅ sendWebViewVisibilityCallback → callJsFunction($callbackFunction)")
            callJsFunction(callbackFunction, null)
            return
        }

        Log.d("SPLASH_V3", "✅ sendWebViewVisibilityCallback → onWebViewVisible()")
        // Each level of window.__ct is checked first, so a page without the hook runs nothing.
        viewBinding.webView.evaluateJavascript(
            "window.__ct && window.__ct.onWebViewVisible && window.__ct.onWebViewVisible()",
            null,
        )
    }

    fun setUploadOptions(
        uploadMaxCount: Int,
        videoUploadMaxCount: Int,
        targetImageSize: Int,
        uploadPath: String,
        callbackFunction: String,
    ) {
        // These values are only stored here; nothing is uploaded until the picker returns.
        uploadViewModel.uploadMaxCount = uploadMaxCount
        uploadViewModel.videoUploadMaxCount = videoUploadMaxCount
        uploadViewModel.uploadPath = uploadPath
        uploadViewModel.callbackFunction = callbackFunction
        uploadViewModel.targetImageSize = targetImageSize
    }

    /** WebView Splash Teardown */
    fun completeSplash() {
        // COMPLETE makes onSplashMediaFailed ignore any further video failures.
        splashState = PlaybackPhase.COMPLETE
        cancelFallbackDelay()
        videoJob?.cancel()
        showDefaultSplash()
    }

    /** 인앱 리뷰 요청 */
    fun requestInAppReview() {
        val context = applicationContext ?: this
        // The review flow result is handled by TaskCompleteCallback.
        val reviewManager = ReviewManagerFactory.create(context)
        val reviewFlow = reviewManager.requestReviewFlow()
        reviewFlow.addOnCompleteListener(
            TaskCompleteCallback(
                reviewManager,
                21,
                this
            )
        )
    }

    /** 위치 설정 확인 */
    fun checkLocationSettings() {
        val locationRequest = LocationRequest.create()
        // High accuracy with a 10 s interval and 5 s fastest interval. Only failures are handled,
        // through MainCallback.
        locationRequest.interval = 10000L
        locationRequest.fastestInterval = 5000L
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        val settingsRequest = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .build()

        val result = LocationServices.getSettingsClient(this).checkLocationSettings(settingsRequest)
        result.addOnFailureListener(MainCallback<Any?>(this, 4))
    }

    fun showMaxFileCountMessage(fileUploadMaxCnt: Int) {
        // The count is filled into the string resource's format placeholder.
        val message = getString(R.string.REQUIRE_MAX_FILE_UPLOAD_COUNT)
            .format(fileUploadMaxCnt)
        ToastUtils.show(this, message)
    }

    /** 브랜딩 로고 표시 */
    fun showBrandingLogo(
        item: BannerItem,
        anchorId: Int
    ) {
        val type = item.type
        // Only IMAGE_BANNER and VIDEO items with showBranding get a logo. Every other case hides
        // it.
        val shouldStart = if (!item.showBranding) {
            false
        } else {
            when (type) {
                BannerType.DEFAULT      -> false
                BannerType.IMAGE_BANNER -> true
                BannerType.IMAGE_FULL   -> false
                BannerType.VIDEO        -> true
            }
        }

        if (!shouldStart) {
            hideBrandingLogo()
            return
        }

        positionBrandingLogo(anchorId)

        // A logo already loaded is only shown again at the new anchor, without reloading.
        if (viewBinding.brandingLogo.drawable != null) {
            viewBinding.brandingLogo.visibility = View.VISIBLE
            return
        }

        brandingLogoJob?.cancel()

        // The logo loads on Dispatchers.IO, and its job replaces any earlier one.
        brandingLogoJob = lifecycleScope.launch(Dispatchers.IO, block = BrandingLogoLoadTask(this, anchorId, null))
    }

    /** 노출 시간 타이머 시작 */
    fun startDisplayTimer(mode: BannerType) {
        // pendingRenderMode is set before the timer stops and stays set, so onResume can still
        // find the mode. stopDisplayTimer(false) leaves remainingDisplayMillis as it is.
        pendingRenderMode = mode

        stopDisplayTimer(false)
        shownAtMillis = SystemClock.elapsedRealtime()

        durationJob = lifecycleScope.launch(block = DisplayDurationTask(this, mode, null))
    }

    /** 비디오 감시 작업 재시작 */
    fun startVideoWatch() {
        // Only one watchdog runs at a time; the old one is cancelled first.
        videoJob?.cancel()

        videoJob = lifecycleScope.launch(block = VideoWatchTask(this, null))
    }

    /** 로고를 기준 뷰의 좌하단에 배치 */
    fun positionBrandingLogo(anchorId: Int) {
        // 12 dp inset from the anchor's bottom-start corner. The end and top constraints are
        // cleared so an earlier anchor cannot stretch the logo.
        val margin = dpToPx(12.0f)
        val params = viewBinding.brandingLogo.layoutParams as ConstraintLayout.LayoutParams

        params.apply {
            startToStart = anchorId
            bottomToBottom = anchorId
            endToEnd = ConstraintLayout.LayoutParams.UNSET
            topToTop = ConstraintLayout.LayoutParams.UNSET
            marginStart = margin
            bottomMargin = margin
            topMargin = 0
        }
        viewBinding.brandingLogo.layoutParams = params
    }

    /** Intent Extras로 전달된 스플래시 테스트용 플래그 읽기 */
    fun readSplashTestFlags(bundle: Bundle?) {
        bundle?.getBoolean("forceSplashVideoFailure", false)
        bundle?.getBoolean("forceSplashDefaultFallback", false)
        bundle?.getBoolean("forceSplashBrandingFallback", false)
    }

    /** 그라디언트 레이어 배치 */
    fun layoutGradient(visualHeight: Int, gradientColor: Int, hasCompositeVisual: Boolean) {
        if (!hasCompositeVisual) {
            hideGradient()
            return
        }

        // Height is 28% of the visual, capped at 240 dp. At density 3 the cap is 720 px, so a
        // visual of 1000 px gives 280 px and one of 3000 px gives 720 px.
        val maxHeight = dpToPx(240f)
        val finalHeight =
            if (visualHeight > 0 && maxHeight > 0) {
                min((visualHeight * 0.28f).roundToInt(), maxHeight)
            } else {
                0
            }
        val params = viewBinding.gradientView.layoutParams as FrameLayout.LayoutParams

        params.height = finalHeight
        viewBinding.gradientView.layoutParams = params
        val startColor = gradientColor
        // Same RGB with alpha cleared, so the gradient fades from the solid color at the top to
        // transparent at the bottom.
        val endColor = gradientColor and 0x00FFFFFF
        val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(startColor, endColor))

        viewBinding.gradientView.background = gradientDrawable
        viewBinding.gradientView.visibility = if (finalHeight <= 0) View.GONE else View.VISIBLE
        // Posted so it runs after this layout change has been applied.
        viewBinding.gradientView.post(LogoToFrontRunnable(this, 0))
    }

    /** 스플래시 비디오용 Player 뷰 레이아웃 계산 */
    fun layoutVideoContainer(width: Int, height: Int): Int {
        val targetWidth = contentWidth()
        var containerHeight = dpToPx(200f)
        // Height follows the video's aspect ratio at the target width: 1080 px wide with a
        // 1920x1080 video gives 607.5, rounded to 608. An unknown size keeps the 200 dp default.
        if (width > 0 && height > 0 && targetWidth > 0) {
            containerHeight = (targetWidth.toFloat() * height / width).roundToInt().coerceAtLeast(1)
        } else if (containerHeight < 0) {
            containerHeight = 0
        }
        val params = viewBinding.videoContainer.layoutParams as ConstraintLayout.LayoutParams

        params.apply {
            this.width = targetWidth
            this.height = containerHeight
            topToTop = ConstraintLayout.LayoutParams.UNSET
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            setMargins(0, 0, 0, 0)
        }

        viewBinding.videoContainer.layoutParams = params
        viewBinding.playerView.resizeMode =
            AspectRatioFrameLayout.RESIZE_MODE_FIT
        viewBinding.keyVisualImage.scaleType = ImageView.ScaleType.FIT_CENTER

        return containerHeight
    }

    /** 와이드 이미지를 화면 너비와 이미지 비율에 맞춰 배치 */
    fun layoutWideImage(drawable: Drawable?) {
        if (drawable == null) {
            return
        }
        // Images without a positive intrinsic size leave the current layout as it is.
        val intrinsicWidth = drawable.intrinsicWidth
        val intrinsicHeight = drawable.intrinsicHeight
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            return
        }

        val targetWidth = contentWidth()
        // Scales the height by the width ratio: a 1200x400 image at 1080 px wide gets 400 x 0.9 =
        // 360 px.
        val size =
            if (targetWidth > 0) {
                ImageSize(
                    targetWidth,
                    (intrinsicHeight * (targetWidth.toFloat() / intrinsicWidth)).roundToInt().coerceAtLeast(1),
                )
            } else {
                null
            }
            ?: return

        val density = resources.displayMetrics.density
        val params = viewBinding.wideImage.layoutParams as ConstraintLayout.LayoutParams

        params.apply {
            width = size.width
            height = size.height
            topMargin = 0
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        }

        viewBinding.wideImage.layoutParams = params
        viewBinding.wideImage.scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /** 현재 화면 기준 이미지 너비 산출 */
    fun contentWidth(): Int {
        // Takes the first positive width among the main layout, the splash container, the root and
        // the screen, so it still works before layout.
        val displayMetrics = resources.displayMetrics
        val matchParentWidth =
            listOf(
                viewBinding.mainLayout.width,
                viewBinding.splashContainer.width,
                viewBinding.root.width,
                displayMetrics.widthPixels
            ).firstOrNull { width -> width > 0 }
                ?: 0

        val density = displayMetrics.density
        if (matchParentWidth <= 0 || density <= 0f) {
            return 0
        }

        val widthDp = matchParentWidth / density
        // Below 600 dp the full width is used. From 600 dp up, the width always exceeds 480 dp, so
        // the 480 dp cap is returned; for example density 2 and 1600 px give 960 px.
        if (widthDp < 600f) {
            return matchParentWidth
        }

        val maxWidth = (480f * density).roundToInt().coerceAtLeast(1)
        if (matchParentWidth > maxWidth) {
            return maxWidth
        }
        return matchParentWidth
    }

    /** 웹뷰의 JS 함수 호출 */
    fun callJsFunction(functionName: String, jsonData: String?) {
        // Names that AppGlobals.isCallable rejects are dropped. Accepted calls are posted to the
        // main looper, so this can be called from any thread.
        if (!AppGlobals.isCallable(functionName)) {
            return
        }

        Handler(Looper.getMainLooper()).postDelayed(
            JsCallRunnable(
                jsonData,
                functionName,
                this,
                19,
            ),
            0,
        )
    }

    /** 노출 시간 타이머 중지, clip 이면 남은 시간 보존 */
    fun stopDisplayTimer(clip: Boolean) {
        // Keeps the time left only while a timer runs for an image still owed. For example, 2500
        // ms left and a pause after 1000 ms leave 1500 ms for onResume.
        if (clip &&
            durationJob != null &&
            shownAtMillis > 0L &&
            !imageDone.get()
        ) {
            val elapsedMillis = SystemClock.elapsedRealtime() - shownAtMillis
            remainingDisplayMillis = (remainingDisplayMillis - elapsedMillis).coerceAtLeast(0L)
        }

        durationJob?.cancel()
        durationJob = null

        shownAtMillis = 0L
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // A declined or failed update (request 10) closes the whole task with finishAffinity. An
        // accepted update does nothing here.
        if (requestCode == 10) {
            if (resultCode != Activity.RESULT_OK) {
                SessionLogger.log(
                    Log.WARN,
                    "UPDATE",
                    "Update failed",
                )
                Toast.makeText(this, getString(R.string.UPDATE_CANCELED), Toast.LENGTH_SHORT).show()
                finishAffinity()
                return
            }
        } else {
            if (requestCode == 1098 && resultCode == Activity.RESULT_OK) {
                fileChooserCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
                fileChooserCallback = null
                return
            }

            // Result 2021 for request 2020 hands JSON_DATA to the named page callback. Without a
            // callback name nothing is sent.
            if (requestCode == 2020 && resultCode == 2021) {
                if (data != null) {
                    val callbackFuncName = data.getStringExtra("callback_function")
                    val returnParams = data.getStringExtra("JSON_DATA")
                    if (callbackFuncName != null && callbackFuncName.length > 0) {
                        callJsFunction(callbackFuncName, returnParams)
                        return
                    }
                }
            } else {
                // Every other result, including a cancelled file chooser, completes the chooser
                // with null.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Google ad id arrives asynchronously in MainCallback.
        Adjust.getGoogleAdId(this, MainCallback<Any?>(this, 5))
        val amplitude = AmplitudeHolder.amplitude
        if (amplitude != null) {
            // The Amplitude device id is stored in prefs as amplitudeDeviceId, but only when the
            // SDK already has one.
            val deviceId = amplitude.store.deviceId
            if (deviceId != null) {
                val context = AppPreferences.getInstance(this).context
                context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE).edit()
                    .putString("amplitudeDeviceId", deviceId).apply()
            }
        }
        // The Adjust adid may not exist yet at launch; it is stored only when it is present and
        // non-empty.
        val adid = Adjust.getAdid()
        if (adid != null) {
            val prefs = AppPreferences.getInstance(this)
            if (!TextUtils.isEmpty(adid)) {
                val context = prefs.context
                context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE).edit()
                    .putString("adjustAdId", adid).apply()
            }
        }
        // The startup work runs on a new background thread, off the main thread.
        Thread(
            RunnableTask(
                this,
                1,
                StartupTask(
                    MainAction(this, 2),
                    0,
                    this
                )
            )
        ).start()
        FirebaseMessaging.getInstance().token.addOnCompleteListener(MainCallback<Any?>(this, 6))
        // Each activity instance gets a fresh trace id, which logs and URLs share.
        logTraceId =
            UUID
                .randomUUID()
                .toString()
        // ViewModelProvider returns the same instances after a configuration change, so upload and
        // log state survive rotation.
        viewModel =
            ViewModelProvider(this)[MainViewModel::class.java]
        logViewModel =
            ViewModelProvider(this)[LogViewModel::class.java]
        uploadViewModel =
            ViewModelProvider(this)[ImageSelectViewModel::class.java]

        uploadViewModel.status.observe(this, viewStateObserver)
        AppUtils.collectFlowInLifecycle(
            this,
            uploadViewModel._progress,
            MainAction(
                this,
                3
            )
        )
        // Throws ClassCastException if the application class is not CtApplication.
        app =
            applicationContext
                as CtApplication

        viewBinding =
            ActivityMainBinding
                .inflate(
                    layoutInflater,
                )
        readSplashTestFlags(intent.extras)
        // Remote debugging of page contents is enabled only for debuggable builds.
        if (0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        val identifier =
            resources
                .getIdentifier(
                    "navigation_bar_height",
                    "dimen",
                    "android",
                )
        if (identifier > 0) {
            resources.getDimensionPixelSize(identifier)
        }
        setContentView(viewBinding.root)
        val currentWindow = window
        // Lets the window extend under the system bars.
        currentWindow.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        )

        // On Android 11 and later the bar handling is posted to the decor view, so it runs once
        // the view is attached. Older versions use the fullscreen systemUiVisibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            currentWindow.decorView.post(SystemBarsRunnable(2, currentWindow))
        } else {
            currentWindow.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        // A color of 0 makes the status bar transparent.
        currentWindow.statusBarColor = 0
        supportActionBar?.hide()

        val splashReplayCallback = SplashCallback(this, 2)
        // Registered before the first frame, so the splash callback gets a hook into the first
        // draw.
        window.decorView.viewTreeObserver.addOnPreDrawListener(PreDrawCallback(this, splashReplayCallback))
        lifecycleScope.launch(block = SplashStartTask(this, null))

        try {
            // Resizes the banner on narrow screens of 384 dp or less. At 360 dp the width is
            // min(296, 320) = 296 dp, the height is 296 / 320 x 200 = 185 dp, and the side margins
            // are 32 dp.
            val displayMetrics =
                Resources
                    .getSystem()
                    .displayMetrics
            val density = displayMetrics.density
            val widthDp = displayMetrics.widthPixels / density
            if (widthDp <= 384f) {
                val targetWidthDp = min(widthDp - 64f, 320f)
                val targetHeightDp = targetWidthDp / 320f * 200
                val minMarginPx = (32 * density).toInt()
                for (view in listOf(viewBinding.bannerImage)) {
                    val params = view.layoutParams as ConstraintLayout.LayoutParams
                    params.width = (targetWidthDp * density).toInt()
                    params.height = (targetHeightDp * density).toInt()
                    params.setMargins(minMarginPx, params.topMargin, minMarginPx, params.bottomMargin)
                    view.layoutParams = params
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (!notificationChannelCreated) {
            viewModel.splashEvent.observe(this, MainObserver(this, 1))
        }
        // Audio focus is requested only below API 26, through the older stream-based call.
        if (Build.VERSION.SDK_INT < 26) {
            (
                applicationContext.getSystemService("audio") as AudioManager
            ).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }

        // Update check at launch: the result goes to MainAction on success and to MainCallback on
        // failure. onResume checks again.
        mAppUpdateManager = AppUpdateManagerFactory.create(applicationContext)
        val appUpdateInfoTask = mAppUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener(SuccessCallback(28, MainAction(this, 4)))
        appUpdateInfoTask.addOnFailureListener(MainCallback<Any?>(this, 0))

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Remote config is fetched at most once an hour. Until a fetch succeeds, toggle_data
        // defaults to the copy last saved in prefs.
        val settings =
            FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build()
        remoteConfig.setConfigSettingsAsync(settings)
        val prefsContext = AppPreferences.getInstance(this).context
        val toggleData = prefsContext.getSharedPreferences(prefsContext.getString(R.string.PREF_NAME), Context.MODE_PRIVATE)
            .getString("toggle_data", "")
        remoteConfig.setDefaultsAsync(mapOf("toggle_data" to (toggleData ?: "")))
        // A listener bound to the activity is removed when the activity stops, so the result is
        // not delivered to a stopped screen.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, TaskCompleteCallback(remoteConfig, 22, this))

        backPressHandler = BackPressHelper(this)
        onBackPressedDispatcher.addCallback(this, BackPressedHandler(this, 4))
    }

    override fun onDestroy() {
        SessionLogger.log(Log.DEBUG, "MAIN", "main-onDestroy")
        // Location updates stop and both params are dropped, so nothing can restart them after
        // destroy.
        val geolocation = geolocationHelper
        geolocation.stopUpdates()
        geolocation.pendingParam = null
        geolocation.resumeParam = null
        val heading = sensorHelper
        val headingListener = heading.listener
        if (headingListener != null) {
            heading.sensorManager.unregisterListener(headingListener)
        }
        heading.listener = null
        heading.param = null
        // The flag is set before teardown. The WebView is removed from its parent before destroy,
        // as WebView needs.
        webViewReleased = true
        (viewBinding.webView.parent as? ViewGroup)
            ?.removeView(viewBinding.webView)
        viewBinding.webView
            .apply {
                removeAllViews()
                destroy()
            }
        cancelFallbackDelay()
        releasePlayer()
        stopDisplayTimer(false)
        splashTimeoutJob?.cancel()
        SessionLogger.log(Log.DEBUG, "MAIN", "webViewDestoried")
        // Clears currentActivity only if it still points at this instance.
        app?.let { app ->
            val current = app.currentActivity
            if (current != null && this === current) app.currentActivity =
                null
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see the new one.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onPause() {
        SessionLogger.log(Log.DEBUG, "MAIN", "main-onPause")
        app?.let { app ->
            val current = app.currentActivity
            if (current != null && this === current) app.currentActivity =
                null
        }
        super.onPause()
        // resumeParam is kept, so onResume can restart location updates.
        geolocationHelper.stopUpdates()
        val heading = sensorHelper
        val headingListener = heading.listener
        if (headingListener != null) {
            heading.sensorManager.unregisterListener(headingListener)
        }
        heading.listener = null
        // pauseTimers pauses JavaScript timers for all WebViews in the process, not just this one.
        if (!webViewReleased) {
            viewBinding.webView.onPause()
            viewBinding.webView.pauseTimers()
        }

        player?.pause()
        // Nothing owed means no timer to save; otherwise the time left is kept for onResume.
        if (imageDone.get()) {
            return
        }

        stopDisplayTimer(true)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Codes 1 and 3 report the new state to the page. Codes 2 and 4 go to the location and
        // contacts responders, and code 5 goes to geolocation. Empty grant results, as from a
        // cancelled dialog, count as denied.
        if (requestCode == 1 || requestCode == 2) {
            val isGranted =
                !(grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            if (requestCode == 1) {
                callJsFunction(
                    "__ct.onGeolocationPermissionChanged",
                    isGranted.toString(),
                )
            }
            if (requestCode == 2) {
                if (isGranted) {
                    locationResponder.onPermissionGranted()
                } else {
                    locationResponder.onPermissionDenied()
                }
            }
        }
        if (requestCode == 5) {
            val isGranted =
                !(grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            val geolocation = geolocationHelper
            val pendingParams = geolocation.pendingParam
            // Acts only if a request is pending. The request is cleared before starting, so one
            // result serves one request.
            if (pendingParams != null) {
                geolocation.pendingParam = null
                if (isGranted) {
                    geolocation.startUpdates(pendingParams)
                } else {
                    geolocation.sendError(
                        1,
                        pendingParams.callbackFunction,
                        permissionDeniedCode,
                    )
                }
            }
        }
        if (requestCode == 3 || requestCode == 4) {
            val isGranted =
                !(grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            if (requestCode == 3) {
                callJsFunction(
                    "__ct.onContactsPermissionChanged",
                    isGranted.toString(),
                )
            }
            if (requestCode == 4) {
                if (isGranted) {
                    contactsResponder.onPermissionGranted()
                    return
                }
                contactsResponder.onPermissionDenied(permissionDeniedCode)
            }
        }
    }

    override fun onResume() {
        SessionLogger.log(Log.DEBUG, "MAIN", "main-onResume")
        super.onResume()
        app?.currentActivity = this
        mAppUpdateManager
            .appUpdateInfo
            .addOnSuccessListener(SuccessCallback(29, MainAction(this, 0)))
        if (!webViewReleased) {
            viewBinding.webView.onResume()
            viewBinding.webView.resumeTimers()
        }
        // A kept geolocation request is restarted only when no listener is active. Permission
        // revoked while away sends PERMISSION_DENIED and drops the request. With both providers
        // off, the request is kept and nothing starts.
        val pendingParams = geolocationHelper.resumeParam
        if (pendingParams != null && geolocationHelper.listener == null) {
            val activity: Context = geolocationHelper.activity
            if (ContextCompat.checkSelfPermission(
                    activity,
                    "android.permission.ACCESS_FINE_LOCATION",
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                geolocationHelper.resumeParam = null
                geolocationHelper.sendError(
                    1,
                    pendingParams.callbackFunction,
                    permissionDeniedCode,
                )
            } else {
                val locationManager =
                    activity.getSystemService("location") as LocationManager
                if (locationManager.isProviderEnabled("gps") || locationManager.isProviderEnabled("network")) {
                    geolocationHelper.startUpdates(pendingParams)
                }
            }
        }
        val headingParam = sensorHelper.param
        if (headingParam != null && sensorHelper.listener == null) {
            sensorHelper.subscribe(headingParam)
        }
        // The video resumes only while it is still owed in VIDEO mode.
        if (renderMode == BannerType.VIDEO &&
            !videoDone.get()
        ) {
            player?.play()
        }
        // A paused image timer is restarted for the time left, or with nothing left the image
        // finishes now and dismissal is tried.
        if (!imageDone.get()) {
            val mode = pendingRenderMode
            if (mode != null && renderMode == mode) {
                if (remainingDisplayMillis <= 0L) {
                    resetDisplayTimer()
                    dismissSplashIfReady()
                } else {
                    startDisplayTimer(mode)
                }
            }
        }
        callJsFunction(
            "onAppStatusChange",
            AppGlobals.json.toJson(
                mutableMapOf("status" to "FOREGROUND"),
            ),
        )
    }

    override fun onStart() {
        super.onStart()
        // This scope is not tied to the lifecycle, so the cancel in onStop is what ends the
        // collection.
        foregroundCollector.job = CoroutineScope(Dispatchers.Main).launch(block = ForegroundCollectTask(foregroundCollector, null))
    }

    override fun onStop() {
        super.onStop()
        callJsFunction(
            "onAppStatusChange",
            AppGlobals.json.toJson(
                mutableMapOf("status" to "BACKGROUND"),
            ),
        )
        foregroundCollector.job?.cancel()
        player?.pause()
    }

    fun cancelFallbackDelay() {
        fallbackDelayJob?.cancel()
        fallbackDelayJob = null
    }

    fun shareToInstagramStory(uri: Uri, callbackFuncName: String?) {
        // ADD_TO_STORY intent carrying the image with read permission. The callback receives {}
        // once the activity starts, or errorCode NOT_INSTALLED_INSTA when no app handles the
        // action.
        val intent =
            Intent("com.instagram.share.ADD_TO_STORY").apply {
                val sourceApplication = getString(R.string.STORY_SHARE_SOURCE_APPICATION)
                putExtra("source_application", sourceApplication)
                setDataAndType(uri, "image/*")
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
        try {
            startActivity(intent)
            if (callbackFuncName != null) callJsFunction(callbackFuncName, "{}")
        } catch (e: ActivityNotFoundException) {
            val data =
                mutableMapOf(
                    "errorCode" to "NOT_INSTALLED_INSTA",
                )
            if (callbackFuncName != null) {
                callJsFunction(
                    callbackFuncName,
                    AppGlobals.json.toJson(data),
                )
            }
        }
    }

    fun dismissSplashIfReady() {
        val currentMode = renderMode
        // Example: in IMAGE_BANNER mode with all three gates set and imageDone false, the splash
        // waits; once imageDone turns true, the next call dismisses it.
        val canDismiss =
        if (apiLoaded.get() && mediaReady.get() && webViewReady.get()) {
            when (currentMode) {
                BannerType.DEFAULT      -> true
                BannerType.IMAGE_BANNER -> imageDone.get()
                BannerType.IMAGE_FULL   -> imageDone.get()
                BannerType.VIDEO        -> videoDone.get()
            }
        } else {
          false
        }

        if (canDismiss && !splashDismissed) {
            Log.d(
                "SPLASH_V3",
                "dismissSplashIfReady → DISMISS"
            )

            splashDismissed = true

            // Watchers and the player are stopped before DismissSplashTask runs, so no watchdog
            // fires during the dismissal.
            webInitJob?.cancel()
            videoJob?.cancel()
            releasePlayer()

            lifecycleScope.launch(block = DismissSplashTask(this, null))
        } else if (!splashDismissed) {
            Log.d(
                "SPLASH_V3",
                "dismissSplashIfReady → WAITING " +
                        "(api=${apiLoaded.get()}" +
                        " web=${mediaReady.get()}${webViewReady.get()}" +
                        " mode=$renderMode" +
                        " imgExp=${imageDone.get()}${videoDone.get()})"
            )
        }
    }

    fun applyUrlAndroidExtra() {
        // A url_android extra turns the intent into a VIEW intent for that URL, so a later
        // handleIntent takes it as a deep link.
        val extras = intent.extras
        if ((extras != null) && (extras.getString("url_android") != null)) {
            intent.data = Uri.parse(extras.getString("url_android"))
            intent.action = Intent.ACTION_VIEW
        }
    }

    fun createNotificationChannel() {
        // The flag is set on every API level; the channel is created only on Android 8 and later.
        // Creating an existing channel id again leaves it in place, so repeated calls only repeat
        // that work.
        notificationChannelCreated = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "$packageName-Notice"
            NotificationChannelSetup.prepare()
            val channel = NotificationChannel(channelId, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            (
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            ).createNotificationChannel(channel)
        }
    }

    fun showDefaultSplash() {
        // DEFAULT mode needs only the three readiness gates. The 1500 ms splash timeout restarts
        // from now.
        defaultSplashShown = true
        renderMode = BannerType.DEFAULT
        splashState = PlaybackPhase.COMPLETE
        cancelFallbackDelay()
        videoDone.set(true)
        hideSplashMedia()
        viewBinding.defaultSplashImage.visibility = View.VISIBLE
        restartSplashTimeout(this)
        createNotificationChannel()
    }

    fun onBannerFinished(index: Int) {
        // Callbacks for a banner that is no longer active return without changing anything.
        if (!isBannerActive(index)) return
        bannerJob?.cancel()
        bannerJob = null
        if (bannerIndex == index) {
            bannerIndex = 0
        }

        hideBrandingLogo()

        // The Glide request is cleared so a load still pending cannot repaint the hidden banner.
        val requestManager = Glide.with(viewBinding.bannerImage)
        requestManager.clear(viewBinding.bannerImage)
        viewBinding.bannerImage.setImageDrawable(null)
        viewBinding.bannerImage.visibility = View.GONE

        resetDisplayTimer()
        dismissSplashIfReady()
        createNotificationChannel()
    }

    fun onFullImageFinished(index: Int) {
        // Ends the full-screen image: the default splash image shows on white, and the image view
        // is cleared and left at alpha 0.
        if (!isFullImageActive(index)) {
            return
        }

        fullImageJob?.cancel()
        fullImageJob = null
        if (fullImageIndex == index) {
            fullImageIndex = 0
        }

        viewBinding.defaultSplashImage.visibility = View.VISIBLE

        viewBinding.mainLayout.setBackgroundColor(android.graphics.Color.WHITE)

        viewBinding.bannerImage.visibility = View.GONE

        viewBinding.videoContainer.visibility = View.GONE

        viewBinding.keyVisualImage.visibility = View.INVISIBLE

        viewBinding.playerView.visibility = View.INVISIBLE

        viewBinding.fullImage.animate().cancel()

        val requestManager = Glide.with(viewBinding.fullImage)

        requestManager.clear(viewBinding.fullImage)

        viewBinding.fullImage.setImageDrawable(null)

        viewBinding.fullImage.alpha = 0f

        resetDisplayTimer()
        dismissSplashIfReady()
    }

    /** The web app's own hosts (the manifest's https links): the web app's host, its subdomains and event-api.example. */
    private fun isAppHost(host: String?): Boolean {
        // Matches the default domain, any subdomain of it, or the event host. The dot prefix means
        // a host that only ends with the same letters does not match.
        val appHost = AppGlobals.defaultDomain
        return host != null && (host == appHost || host.endsWith(".$appHost") || host == "event-api.example")
    }

    fun handleIntent(intent: Intent) {
        // Builds the start URL. The domain defaults to AppGlobals.defaultDomain and can be
        // replaced by the __ctLunchDomain extra, but only when that is an app host.
        var domain = AppGlobals.defaultDomain
        var path = ""
        if (isAppHost(intent.getStringExtra("__ctLunchDomain"))) {
            domain = intent.getStringExtra("__ctLunchDomain")!!
        }
        val action = intent.action
        val data = intent.data
        val extras = intent.extras

        readSplashTestFlags(extras)

        var queryString: String? = null
        if (Intent.ACTION_VIEW == action) {
            // Links on the onelink.me host keep their path and switch the domain to links.example.
            if ((data != null) && (data.host != null) && data.host!!.contains("onelink.me")
            ) {
                Log.d("MAIN", "appsFlyer: ${data.path}")
                path = data.path.toString()
                domain = "links.example"
            } else {
                if (isAppHost(data?.host)) {
                    domain = data?.host ?: ""
                }
                // Every other VIEW link is passed to Adjust for deep-link attribution.
                Adjust.appWillOpenUrl(data, applicationContext)
                if ((data != null) && (data.scheme != null) && data.scheme!!.contains("sampleadjust") &&
                    isAppHost(data.host)
                ) {
                    domain = data.host.toString()
                }
                // The sampleapp scheme builds the URL directly and returns. It uses the link's
                // host if it is an app host, otherwise the chosen domain, plus the path and query.
                // This path adds no log_trace_id and skips the push-open log.
                if ((data != null) && (data.scheme != null) && data.scheme!!.contains("sampleapp")
                ) {
                    currentUrl =
                        "https://" +
                                (data.host?.takeIf { isAppHost(it) } ?: domain) + (data.path ?: path) + (data.encodedQuery?.let { "?$it" } ?: "")

                    logAppEvent(
                        this,
                        "app_start",
                        null,
                        currentUrl,
                        2
                    )
                    if (alreadyInitialized) {
                        viewBinding.webView.loadUrl(currentUrl)
                        return
                    } else {
                        initWebView(currentUrl)
                        return
                    }
                }
                if ((data != null) && (data.path != null)) {
                    path = data.path!!
                }
                if (data != null) {
                    queryString = data.query
                }
            }
        }
        val url =
            if (queryString == null || queryString.isBlank()) {
                "https://$domain$path?log_trace_id=$logTraceId"
            } else {
                "https://$domain$path?$queryString&log_trace_id=$logTraceId"
            }

        // Intents carrying a messageId come from a push, so a push_open analytics event is logged.
        if ((extras != null) && extras.containsKey("messageId")) {
            val bundle =
                Bundle().apply {
                    val userIdentifier =
                        this@MainActivity
                            .getSharedPreferences(
                                getString(R.string.PREF_NAME),
                                Context.MODE_PRIVATE,
                            ).getString(
                                "ctUserIdentifier",
                                "",
                            ) ?: ""
                    putString("ctUserIdentifier", userIdentifier)
                    putString(
                        "historySeq",
                        extras.getString(
                            "historySeq",
                            "",
                        ),
                    )
                    putString(
                        "messageType",
                        extras.getString(
                            "messageType",
                            "",
                        ),
                    )
                    putString(
                        "messageId",
                        extras.getString(
                            "messageId",
                            "",
                        ),
                    )
                    putString("", "")
                    putString("osVersion", Build.VERSION.SDK_INT.toString())

                    putString("appVersion", "")
                }
            Firebase.analytics.logEvent("push_open", bundle)
        }
        currentUrl = url
        logAppEvent(
            this,
            "app_start",
            null,
            url,
            2
        )
        if (alreadyInitialized) {
            viewBinding.webView.loadUrl(url)
            return
        } else {
            initWebView(url)
            return
        }
    }

    fun uploadPickedMedia(mediaItems: List<Uri>) {
        // The pending request is taken once. Results that arrive without one, as after a max-count
        // error, are ignored.
        val request = pendingUploadRequest ?: return
        pendingUploadRequest = null

        // The visit location is copied into an UploadLocation before the upload leaves the main
        // thread.
        val visitLocation = javascriptHost.visitLocation
        val lastLocation =
            if (visitLocation != null) {
                UploadLocation(
                    visitLocation.lat,
                    visitLocation.lon,
                    visitLocation.distance,
                    visitLocation.visitDateTime,
                )
            } else {
                null
            }

        lifecycleScope.launch(
            Dispatchers.IO,
            block = { mediaSelectionLoader(mediaItems, this@MainActivity, request, lastLocation) },
        )
    }

    companion object {
        const val DEFAULT_FLAG = 0

        /**
         * Replaces any running timeout, so each call gives the splash a fresh 1500 ms.
         */
        fun restartSplashTimeout(activity: MainActivity) {
            activity.splashTimeoutJob?.cancel()
            activity.splashTimeoutJob =
                activity.lifecycleScope.launch(block = SplashTimeoutTask(1500L, activity, null))
        }

        fun loadImageInto(
            view: ImageView,
            imageUrl: String,
            forceLocalOverride: Boolean,
            fadeDuration: Int?,
            onSuccess: (Drawable?) -> Unit,
            onFailure: () -> Unit,
        ) {
            val context = view.context

            // The transformed resource is cached on disk and the memory cache is skipped, so every
            // load decodes again.
            var requestBuilder =
                Glide.with(context)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .skipMemoryCache(true) as RequestBuilder<Drawable>
            // Int.MIN_VALUE is Glide's SIZE_ORIGINAL, so the image loads at its full size instead
            // of the view's size.
            if (forceLocalOverride) {
                requestBuilder.override(Int.MIN_VALUE, Int.MIN_VALUE)
            }

            // A fade is added only for a positive duration; null or 0 shows the image at once.
            if ((fadeDuration != null) && fadeDuration > 0) {
                requestBuilder =
                    requestBuilder.transition(
                        DrawableTransitionOptions.with(FadeTransitionFactory(fadeDuration, 17)),
                    )
            }
            val listener = ImageLoadListener(onSuccess, onFailure)

            requestBuilder.listener(listener).into(view)
        }

        fun loadImageWithDefaults(
            activity: MainActivity,
            view: ImageView,
            url: String,
            onSuccess: (Drawable?) -> Unit,
            onFailure: () -> Unit,
            flags: Int,
        ) {
            // Bit 4 of flags off means the image loads at its original size. For example, 0 gives
            // true and 12 gives false. No fade is ever used on this path.
            loadImageInto(
                view = view,
                imageUrl = url,
                forceLocalOverride = (flags and 4) == 0,
                fadeDuration = null,
                onSuccess = onSuccess,
                onFailure = onFailure,
            )
        }

        @JvmStatic
        fun logAppEvent(
            activity: MainActivity,
            functionName: String,
            eventInfo: WebviewEventInfo?,
            webUrl: String,
            flags: Int,
        ) {
            // Bit 2 of flags drops the event info and bit 4 drops the URL. Every call in this
            // class passes 2, so info is null and the URL is kept.
            val info = if ((flags and 2) != 0) null else eventInfo
            val logUrl = if ((flags and 4) != 0) "" else webUrl
            val prefsContext = AppPreferences.getInstance(activity).context
            val toggleData =
                prefsContext.getSharedPreferences(prefsContext.getString(R.string.PREF_NAME), Context.MODE_PRIVATE)
                    .getString("toggle_data", "") ?: ""
            // Logs are sent only when the saved toggle_data parses to a ShopInfo whose status is
            // true. Empty data sends nothing.
            if (toggleData.trim().isNotEmpty()) {
                try {
                    val shopInfo = AppGlobals.gson.fromJson(toggleData, ShopInfo::class.java)
                    if (shopInfo.status) {
                        val logViewModel = activity.logViewModel
                        val logApiUrl = shopInfo.logApiUrl
                        val logTraceId = activity.logTraceId
                        val connectivityManager =
                            activity.getSystemService("connectivity") as ConnectivityManager
                        val network = connectivityManager.activeNetwork
                        // Wi-Fi is checked before cellular; with no active network or capabilities
                        // the type stays unknown.
                        var networkType = "unknown"
                        if (network != null) {
                            val capabilities = connectivityManager.getNetworkCapabilities(network)
                            if (capabilities != null) {
                                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                    networkType = "wifi"
                                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                    networkType = "mobile"
                                }
                            }
                        }
                        // The send runs in the log ViewModel's scope on Dispatchers.IO, so it
                        // survives a configuration change of the activity.
                        logViewModel.viewModelScope.launch(
                            Dispatchers.IO,
                            block = LogSendTask(
                                logApiUrl,
                                functionName,
                                logTraceId,
                                info,
                                networkType,
                                logUrl,
                                null,
                            ),
                        )
                        return
                    }
                } catch (e: Exception) {
                }
            }
        }

        fun resetUploadState(activity: MainActivity) {
            // Progress goes back to 0 before the upload is cancelled.
            activity.uploadViewModel._progress.value = 0
            activity.uploadViewModel.cancelUpload()
        }

        fun reportFatalError(activity: MainActivity) {
            // A second fatal report while one is running only logs and returns.
            if (activity.fatalErrorInProgress) {
                SessionLogger.log(Log.DEBUG, "MAIN", "already in fatal error process")
                return
            }
            logAppEvent(activity, "", null, activity.currentUrl, 2)
            activity.fatalErrorInProgress = true
            val error = RuntimeException("fatalError. errorCode: null")
            // Recorded in Crashlytics as a non-fatal exception; the fatal handling itself is
            // posted to the main looper.
            FirebaseCrashlytics.getInstance().recordException(error)
            Handler(Looper.getMainLooper()).postDelayed(FatalErrorRunnable(activity, activity, 9, false), 0)
        }

        /**
         * Uses the system display metrics and rounds to the nearest pixel; for example 200 dp at
         * density 2.75 gives 550 px.
         */
        fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()
    }

    // 실행 직전에 지정한 최대 선택 개수를 photo picker intent 에 넣는 contract.
    // 지정 개수가 2 미만이면 2 로 올려서 넣는다.
    class DynamicPickMultipleMedia : ActivityResultContracts.PickMultipleVisualMedia() {

        /**
         * launch 직전에 지정되는 최대 선택 개수. 기본값은 Int.MAX_VALUE.
         */
        var dynamicMaxItems: Int = Int.MAX_VALUE

        override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent {
            // openMediaPicker sets a limit of at least 2 before launching. Only the default
            // Int.MAX_VALUE reaches this line untouched.
            val safeLimit = dynamicMaxItems.coerceAtLeast(2)
            val intent = super.createIntent(context, input)
            // The extra name depends on which picker the base contract chose. An unrecognized
            // action is returned unchanged, with no limit.
            return when (intent.action) {
                "android.provider.action.PICK_IMAGES" -> intent.apply {
                    putExtra("android.provider.extra.PICK_IMAGES_MAX", safeLimit)
                }
                GMS_ACTION_PICK_IMAGES -> intent.apply { putExtra(GMS_EXTRA_PICK_IMAGES_MAX, safeLimit) }
                "androidx.activity.result.contract.action.PICK_IMAGES" -> intent.apply {
                    putExtra("androidx.activity.result.contract.extra.PICK_IMAGES_MAX", safeLimit)
                }
                else -> intent
            }
        }

        private companion object {
            @Deprecated("GMS photo picker action")
            const val GMS_ACTION_PICK_IMAGES = "com.google.android.gms.provider.action.PICK_IMAGES"
            @Deprecated("GMS photo picker extra")
            const val GMS_EXTRA_PICK_IMAGES_MAX =
                "com.google.android.gms.provider.extra.PICK_IMAGES_MAX"
        }
    }

    // ---- splash members that the banner renderer (ViewStateObserver) and the splash helpers call ----

    /** Starts the shown banner's clock: the video watchdog in VIDEO mode, else the display time. */
    fun startKeyVisualJob() {
        // VIDEO mode restarts the video watchdog; every other mode starts the display timer for
        // itself.
        if (renderMode == BannerType.VIDEO) startVideoWatch() else startDisplayTimer(renderMode)
    }

    /** The banner image has 3 s to load, else the banner is given up. */
    suspend fun awaitBannerImage(requestId: Int) {
        // The delay is cancellable, so cancelling the banner job before 3 s means the give-up step
        // never runs.
        kotlinx.coroutines.delay(3000L)
        MainActivityTask(this, requestId, 0).invoke()
    }

    /** The full-screen image has 3 s to load, else it is given up. */
    suspend fun awaitFullImage(requestId: Int) {
        kotlinx.coroutines.delay(3000L)
        MainActivityTask(this, requestId, 1).invoke()
    }

    /** VIDEO mode's first layout: the default video area and the wide top image. */
    fun prepareVideoMode() {
        // Passing 0 and 0 sets the default 200 dp video area before the video size is known.
        layoutVideoContainer(0, 0)
        showWideImage()
    }

    /** The advertiser's logo is missing or unusable: no logo. */
    fun onLogoUnavailable() {
        hideBrandingLogo()
    }

    /** Gives the logo view the logo's aspect ratio at the view's height. */
    fun updateSplashImageSize(drawable: Drawable) {
        val params = viewBinding.brandingLogo.layoutParams
        // Runs only when the view has a fixed positive height. For example, a height of 60 px and
        // a 300x100 logo give a width of 180 px.
        if (drawable.intrinsicHeight > 0 && params.height > 0) {
            params.width = params.height * drawable.intrinsicWidth / drawable.intrinsicHeight
            viewBinding.brandingLogo.layoutParams = params
        }
    }

    /**
     * Plays the banner video through the splash video cache; no first frame within 3 s counts as a failure. Like the
     * image banners, the video restarts the splash timeout as it starts.
     */
    suspend fun prepareVideo(item: BannerItem) {
        // The timeout restarts first, so a slow player setup still gets the full 1500 ms.
        restartSplashTimeout(this)
        val mediaUrl = item.mediaUrl
        // A blank media URL is reported as a video failure, so the key visual or thumbnail
        // fallback applies.
        if (mediaUrl.isBlank()) {
            onSplashMediaFailed(item, FailureSource.VIDEO, "no video")
            return
        }
        // The video is read through the splash video cache, with HTTP as the upstream source.
        val dataSourceFactory = androidx.media3.datasource.cache.CacheDataSource.Factory()
            .setCache(splash.SplashVideoCacheHolder.obtain(this))
            .setUpstreamDataSourceFactory(androidx.media3.datasource.DefaultHttpDataSource.Factory())
        val exoPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(androidx.media3.exoplayer.source.DefaultMediaSourceFactory(dataSourceFactory))
            .build()
        // The player is stored before its listener is attached, so releasePlayer can reach it from
        // the first event on.
        player = exoPlayer
        exoPlayer.addListener(SplashPlayerListener(this, item, exoPlayer, mediaUrl))
        viewBinding.playerView.player = exoPlayer
        viewBinding.playerView.visibility = View.VISIBLE
        exoPlayer.setMediaItem(androidx.media3.common.MediaItem.fromUri(mediaUrl))
        exoPlayer.prepare()
        exoPlayer.play()
        // First-frame timeout job; releasePlayer cancels it.
        playerJob = lifecycleScope.launch { videoLoadTimeoutAction(this@MainActivity, item) }
    }

    /** The upload dialog's cancel: stops the running upload (see the companion resetUploadState). */
    fun resetUploadState() = resetUploadState(this)

    // ---- members the CtAppHost bridge (WebBridge) calls ----

    val authHelper by lazy { unnamed.KakaoLoginHelper(this) }

    /** The web app has booted: the web side is ready, and the splash goes as soon as the rest is. */
    fun hideLoadingIndicator() {
        // Sets the last web-side gate and tries dismissal at once.
        webViewReady.set(true)
        dismissSplashIfReady()
    }

    /** The status bar height in dp (CSS px for the page). */
    val statusBarHeight: Int
        get() {
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            // Pixels are converted to dp and rounded: 72 px at density 2.75 gives 26. A missing
            // resource gives 0.
            return if (id > 0) (resources.getDimensionPixelSize(id) / resources.displayMetrics.density).roundToInt() else 0
        }

    /** Sends the page the push token with the user's id: {"token", "uuid"} (no token when FCM has none). */
    fun requestPushTokenWithUUID(callbackFunction: String?, uuid: String) {
        // Without a callback nothing is requested. The token is fetched asynchronously, and the
        // page callback runs when the task completes.
        if (callbackFunction == null) return
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result else null
            callJsFunction(callbackFunction, AppGlobals.json.toJson(mapOf("token" to token, "uuid" to uuid)))
        }
    }

    /**
     * run() executes the task on the calling thread; nothing is posted here.
     */
    fun shareToInstagram(request: NativeViewRequest) = RunnableTask(this, 22, request).run()

    /**
     * Also run on the calling thread.
     */
    fun notifyWebViewVisible(callbackFunction: String) = RunnableTask(this, 21, callbackFunction).run()

    /** Upload status UPLOADING (ViewStateObserver): shows the upload dialog. */
    fun onUploadStarted() = openUploadDialog(this)

    /** Upload status COMPLETE or FAIL: hands the result JSON to the page's callback, closes the dialog. */
    suspend fun onUploadCompleted() = finishUpload(this)

    /** Upload status CANCEL: closes the dialog. */
    suspend fun onUploadCancelled() = closeUploadDialog(this)
}
