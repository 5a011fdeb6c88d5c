package co.kr.garrera.android

import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import banner.BannerItem
import banner.BannerType
import co.kr.garrera.android.model.RequestBannerVO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

/*
 * The splash's coroutine blocks and callbacks that MainActivity starts by name. A `completion` parameter is the
 * continuation slot of the compiled form and is always null.
 */

/** Asks the banner API for the APP_SPLASH banner; the answer arrives in MainViewModel.splashEvent. */
class SplashStartTask(val activity: MainActivity, val completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.viewModel.loadSplashBanner(RequestBannerVO())
    }
}

/** The 10 s web readiness watchdog (splashWebTimeout). */
class WebInitWatchTask(val activity: MainActivity, val completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = splashWebTimeout(activity)
}

/** Reveals the web view once the splash may close (revealSplash). */
class DismissSplashTask(val activity: MainActivity, val completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = revealSplash(activity)
}

/** Marks the banner API step done [lockDelayMs] after the banner showed (delayedActivityUnlock). */
class SplashTimeoutTask(val lockDelayMs: Long, val activity: MainActivity, val completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = delayedActivityUnlock(lockDelayMs, activity)
}

/** Keeps a fallback visual for [delayMillis], then lets the splash close. */
class FallbackDelayTask(val delayMillis: Long, val activity: MainActivity, val completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(delayMillis)
        activity.videoDone.set(true)
        activity.splashState = PlayerState.COMPLETE
        activity.dismissSplashIfReady()
    }
}

/** Loads the bundled branding logo and shows it at the anchor view. */
class BrandingLogoLoadTask(val activity: MainActivity, val anchorId: Int, val completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val logo = ContextCompat.getDrawable(activity, R.drawable.img_branding_logo)
        withContext(Dispatchers.Main) {
            activity.viewBinding.brandingLogo.setImageDrawable(logo)
            activity.positionBrandingLogo(anchorId)
            activity.viewBinding.brandingLogo.visibility = View.VISIBLE
        }
    }
}

/** The image banner's display time: when it has run out for [mode], the splash may close. */
class DisplayDurationTask(val activity: MainActivity, val mode: BannerType, val completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(activity.remainingDisplayMillis)
        if (activity.renderMode == mode) {
            activity.resetDisplayTimer()
            activity.dismissSplashIfReady()
        }
    }
}

/** The video's watchdog: after its play duration (else 10 s) the video counts as done. */
class VideoWatchTask(val activity: MainActivity, val completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(10000L)
        if (!activity.videoDone.get()) {
            activity.videoDone.set(true)
            activity.splashState = PlayerState.COMPLETE
            activity.releasePlayer()
            activity.dismissSplashIfReady()
        }
    }
}

/** kind 1: the key visual could not load -> the default splash. kind 2: the first frame is about to draw. */
class SplashCallback(val activity: MainActivity, val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            1 -> activity.completeSplash()
            else -> android.support.v4.media.session.SessionLogger.log(Log.DEBUG, "SPLASH", "first frame")
        }
    }
}

/** The key visual replaced the failed video: show it with the branding logo for [delayMillis]. */
class KeyVisualLoadCallback(val activity: MainActivity, val item: BannerItem, val delayMillis: Long) : (Drawable?) -> Unit {
    override fun invoke(drawable: Drawable?) {
        activity.viewBinding.keyVisualImage.visibility = View.VISIBLE
        activity.showBrandingLogo(item, R.id.video_container)
        activity.startVideoWatch()
        activity.cancelFallbackDelay()
        activity.fallbackDelayJob = activity.lifecycleScope.launch(block = FallbackDelayTask(delayMillis, activity, null))
    }
}

/** The video's thumbnail is in: size the video area to it and show it with the branding logo. */
class ThumbnailLoadedCallback(val activity: MainActivity, val item: BannerItem, val mediaUrl: String) : (Drawable?) -> Unit {
    override fun invoke(drawable: Drawable?) {
        if (activity.renderMode != BannerType.VIDEO || activity.splashState != PlayerState.THUMBNAIL) return
        activity.viewBinding.keyVisualImage.visibility = View.VISIBLE
        if (drawable != null) {
            val height = activity.layoutVideoContainer(drawable.intrinsicWidth, drawable.intrinsicHeight)
            activity.layoutGradient(height, activity.videoBackgroundColor, item.videoTopMasking)
        }
        activity.showBrandingLogo(item, R.id.video_container)
    }
}

/** The advertiser's logo could not load. */
class LogoLoadFailedCallback(val activity: MainActivity, val logoUrl: String) : () -> Unit {
    override fun invoke() = activity.onLogoUnavailable()
}

/** Keeps the branding logo above the video's gradient. */
class LogoToFrontRunnable(val activity: MainActivity, val kind: Int) : Runnable {
    override fun run() {
        activity.viewBinding.brandingLogo.bringToFront()
    }
}
