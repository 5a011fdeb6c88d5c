/*
 * Forces a splash decision ten seconds after start if MainActivity's splash is still up. It marks
 * media ready, and also marks web ready under BannerType.DEFAULT. It then reports a fatal error
 * when the default splash was shown or web loading failed, and otherwise tries the normal
 * dismissal.
 */
package co.kr.garrera.android

import android.util.Log
import banner.BannerType
import kotlinx.coroutines.delay

suspend fun splashWebTimeout(activity: MainActivity) {
    delay(10000L)
    if (!activity.splashDismissed) {
        android.support.v4.media.session.SessionLogger.log(Log.WARN, "SPLASH", "Web readiness timeout fired after 10000ms")
        activity.mediaReady.set(true)
        if (activity.renderMode == BannerType.DEFAULT) {
            activity.webViewReady.set(true)
        }
        if (activity.defaultSplashShown || activity.webLoadFailed) {
            Log.d("SPLASH_V3", "⛔ web timeout + failure (apiFail=${activity.defaultSplashShown} webFail=${activity.webLoadFailed}) → doFatalError")
            MainActivity.reportFatalError(activity)
        } else {
            activity.dismissSplashIfReady()
        }
    }
}
