/*
 * Handles a finished image load for either the splash banner image or the full-screen image,
 * chosen by kind. It acts only while the activity reports the request index as still active, so a
 * load from an older request is ignored. It then cancels and clears the matching waiting job and
 * posts a follow-up task onto the view. For the full image it first fits the drawable to the view
 * height and tells the follow-up task whether that fit was applied.
 */
package co.kr.garrera.android

import android.graphics.Matrix
import android.graphics.drawable.Drawable
import banner.BannerItem
import image.FullImageFadeInTask

class DrawableCallback(
    private val activity: MainActivity,
    private val index: Int,
    private val bannerState: BannerItem,
    private val kind: Int // 0 = banner image, otherwise full image
) : (Drawable?) -> Unit {
    override fun invoke(drawable: Drawable?) {
        when (kind) {
            0 -> {
                if (activity.isBannerActive(index)) {
                    activity.bannerJob?.cancel(null)
                    activity.bannerJob = null
                    activity.viewBinding.bannerImage.post(BannerImpressionTask(activity, index, bannerState, 0))
                }
            }
            else -> {
                if (activity.isFullImageActive(index)) {
                    activity.fullImageJob?.cancel(null)
                    activity.fullImageJob = null
                    var fitted = false
                    if (drawable != null) {
                        val viewWidth = activity.viewBinding.fullImage.width.toFloat()
                        val viewHeight = activity.viewBinding.fullImage.height.toFloat()
                        // Width and height are zero before layout, so fitting is skipped then and
                        // fitted stays false.
                        if (viewWidth > 0 && viewHeight > 0) {
                            // Scale to the view height and center horizontally
                            val imgW = drawable.intrinsicWidth.toFloat()
                            // Example: a 500×1000 image in a 1080×1920 view gives scale 1.92, a
                            // scaled width of 960 and an x offset of (1080−960)/2 = 60.
                            val scale = viewHeight / drawable.intrinsicHeight.toFloat()
                            activity.viewBinding.fullImage.imageMatrix = Matrix().apply {
                                setScale(scale, scale)
                                postTranslate((viewWidth - imgW * scale) / 2f, 0f)
                            }
                            fitted = true
                        }
                    }
                    activity.viewBinding.fullImage.post(
                        FullImageFadeInTask(activity, index, fitted, bannerState),
                    )
                }
            }
        }
    }
}
