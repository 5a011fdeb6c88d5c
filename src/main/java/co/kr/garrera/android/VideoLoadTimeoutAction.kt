/*
 * Waits 3 seconds, then fails the video splash if no first frame has set playerPrepared and the
 * state is still THUMBNAIL.
 */
package co.kr.garrera.android

import kotlinx.coroutines.delay
import splash.BannerItem
import splash.BannerType
import splash.ImageType

suspend fun videoLoadTimeoutAction(activity: MainActivity, holder: BannerItem) {
    delay(3000L)
    if (!activity.playerPrepared && activity.renderMode == BannerType.VIDEO) {
        if (activity.splashState == PlayerState.THUMBNAIL) {
            activity.onSplashMediaFailed(holder, ImageType.VIDEO, "video load timeout")
        }
    }
}
