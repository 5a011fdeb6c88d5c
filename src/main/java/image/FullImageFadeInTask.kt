package image

import banner.BannerItem
import co.kr.garrera.android.MainActivity
import co.kr.garrera.android.SplashImpressionTask
import android.widget.ImageView

/** Fades the full-screen image in (centre-cropped when it could not be fitted), then logs its impression. */
class FullImageFadeInTask(val activity: MainActivity, val index: Int, val fitted: Boolean, val item: BannerItem) : Runnable {
    override fun run() {
        if (!activity.isFullImageActive(index)) return
        val fullImage = activity.viewBinding.fullImage
        if (!fitted) fullImage.scaleType = ImageView.ScaleType.CENTER_CROP
        fullImage.animate().alpha(1f).setDuration(100L).start()
        SplashImpressionTask(activity, index, item, 1).run()
    }
}
