package co.kr.garrera.android

/*
 * The names MainActivity and the splash code give the main screen's callback classes: each is the same class
 * under the name its file carries.
 */
typealias MainCallback<T> = MainActivityCallbacks<T>
typealias MainAction = MainActivityResultHandler
typealias MainActivityCallback = MainActivityResultHandler
typealias MainObserver = ViewStateObserver
typealias StartupTask = unnamed.MediaListActionHandler
typealias WebAppInitRunnable = MainActivityFlagTask
typealias ImageLoadListener = ImageLoadCallback
typealias BannerImpressionTask = SplashImpressionTask
typealias ImageLoadFailedCallback = MainActivityTask
typealias FullscreenContainer = ConsumingFrameLayout
typealias PlaybackPhase = PlayerState
typealias FileUploadParam = MediaUploadConfig
typealias WebAppInterface = WebBridge
typealias LocationDialogListener = LocationPermissionDialogListener
