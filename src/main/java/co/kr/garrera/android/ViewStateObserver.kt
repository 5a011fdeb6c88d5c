/*
 * Observes values of two kinds, chosen by kind: upload status changes and the result of a banner
 * request for the splash screen. Upload statuses become activity calls launched on the main
 * dispatcher, with the upload start time recorded first. A banner result takes its first item,
 * classifies it as video, full image, banner image or default, builds a resolved item, and then
 * sets up the activity's splash views, request counters and jobs for that type. Image loads report
 * back through callback objects that carry a request id, which the success callback checks so that
 * a load from an older request is ignored.
 */
package co.kr.garrera.android

import android.graphics.Color
import android.graphics.Matrix
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import banner.BannerItem
import banner.BannerType
import co.kr.garrera.android.imageselect.data.BannerResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import dispatch.RunnableTask
import app.imageupload.UploadStatus
import java.net.URI
import java.util.Locale

class ViewStateObserver(
    private val activity: MainActivity,
    private val kind: Int, // 0 = upload view status, otherwise banner result
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> {
                // A null or non-UploadStatus value throws here, so kind 0 must only observe upload
                // status data.
                val viewStatus = value as UploadStatus
                // A failed batch ends like a completed one: its result JSON carries the error.
                when (viewStatus) {
                    UploadStatus.UPLOADING -> {
                        val currentTimeMillis = System.currentTimeMillis()
                        // The time is stored synchronously, before the start call is dispatched,
                        // so it is already set when onUploadStarted runs.
                        activity.uploadViewModel.uploadTime.value = currentTimeMillis
                        // Dispatchers.Main posts the call as a separate task instead of running it
                        // inside this onChanged call.
                        CoroutineScope(Dispatchers.Main).launch { activity.onUploadStarted() }
                    }
                    UploadStatus.COMPLETE, UploadStatus.FAIL -> CoroutineScope(Dispatchers.Main).launch { activity.onUploadCompleted() }
                    UploadStatus.CANCEL -> CoroutineScope(Dispatchers.Main).launch { activity.onUploadCancelled() }
                    UploadStatus.IDLE -> {}
                }
            }
            else -> {
                val resultView = value as Result<*>
                // A failed request ends the splash without showing any banner.
                if (resultView.isFailure) {
                    activity.completeSplash()
                    return
                }
                // Only the first item is used; a null response, a null list and an empty list all
                // end the splash the same way as a failure.
                val apiResp = resultView.getOrNull() as BannerResponse?
                val item = apiResp?.data?.takeIf { it.isNotEmpty() }?.get(0)
                if (item == null) {
                    activity.completeSplash()
                    return
                }
                val imageUrl = item.imageUrl.orEmpty()
                val frontImgUrl = item.frontImageUrl.orEmpty()
                val mediaUrl = item.videoUrl.orEmpty()
                val bgColor = item.backgroundColor?.trim().orEmpty()

                // Order matters: a VIDEO media type wins even when a front image URL exists, and a
                // front image URL beats a banner image URL. Example: mediaType "video" with
                // frontImageUrl set gives VIDEO.
                val bType = when {
                    item.mediaType.equals("VIDEO", ignoreCase = true) -> BannerType.VIDEO
                    !frontImgUrl.isBlank() -> BannerType.IMAGE_FULL
                    !imageUrl.isBlank() -> BannerType.IMAGE_BANNER
                    else -> BannerType.DEFAULT
                }

                // The logo URL is kept only for video; every other type gets an empty string.
                val logoUrl = if (bType == BannerType.VIDEO) item.logoImageUrl.orEmpty() else ""
                // The fallbacks run in opposite directions: video prefers imageUrl and then
                // keyVisualUrl, while other types prefer keyVisualUrl and then imageUrl. Example:
                // for a banner image with a blank keyVisualUrl and imageUrl "a", kvUrl is "a".
                val kvUrl   = if (bType == BannerType.VIDEO) imageUrl.ifBlank { item.keyVisualUrl.orEmpty() }
                else item.keyVisualUrl.orEmpty().ifBlank { imageUrl }

                // Video keeps the thumbnail as given, possibly empty; other types fall back to the
                // key visual URL.
                val thumbUrl = if (bType == BannerType.VIDEO) item.thumbnailUrl.orEmpty()
                else item.thumbnailUrl.orEmpty().ifBlank { kvUrl }

                // Nullable response fields become empty strings or false, and playDuration is
                // passed through as is.
                val resolvedItem = BannerItem(
                    bannerSeq = item.bannerSeq?.toString().orEmpty(),
                    title = item.title.orEmpty(),
                    type = bType,
                    isAd = item.isAdvertisement == true,
                    videoTopMasking = item.videoTopMasking == true,
                    bgColor = bgColor,
                    imageUrl = imageUrl,
                    frontImageUrl = frontImgUrl,
                    logoImageUrl = logoUrl,
                    thumbnailUrl = thumbUrl,
                    keyVisualUrl = kvUrl,
                    mediaUrl = mediaUrl,
                    playDuration = item.playDuration,
                )
                activity.renderMode = bType
                // videoDone starts true for every non-video type, so only the video path begins
                // with it unset.
                activity.videoDone.set(bType != BannerType.VIDEO)

                when (bType) {
                    BannerType.DEFAULT -> {
                        activity.hideSplashMedia()
                        activity.viewBinding.splashLogo.visibility = View.VISIBLE
                        activity.showDefaultSplash()
                        // The default splash shows only the logo before the timeout is restarted.
                        MainActivity.restartSplashTimeout(activity)
                    }
                    BannerType.IMAGE_BANNER -> {
                        activity.hideSplashMedia()
                        activity.shownAtMillis = 0L
                        // Display timing is reset to shownAtMillis 0 with a 2500 ms window, and
                        // imageDone is cleared for the new load.
                        activity.remainingDisplayMillis = 2500L
                        activity.imageDone.set(false)
                        activity.viewBinding.splashLogo.visibility = View.VISIBLE
                        activity.viewBinding.bannerImage.visibility = View.VISIBLE
                        // The incremented counter becomes this load's request id; a callback from
                        // an earlier load carries an older id into DrawableCallback's
                        // isBannerActive check.
                        val requestId = activity.bannerIndex + 1
                        activity.bannerIndex = requestId
                        // The earlier wait job is cancelled before the new one is stored in its
                        // place.
                        activity.bannerJob?.cancel(null)
                        activity.bannerJob = null
                        activity.bannerJob = activity.lifecycleScope.launch { activity.awaitBannerImage(requestId) }
                        // Kind 0 on both callbacks selects their banner-image handling.
                        MainActivity.loadImageInto(
                            activity.viewBinding.bannerImage,
                            imageUrl,
                            false,
                            null,
                            onSuccess = DrawableCallback(activity, requestId, resolvedItem, 0),
                            onFailure = ImageLoadFailedCallback(activity, requestId, 0),
                        )
                        MainActivity.restartSplashTimeout(activity)
                    }
                    BannerType.IMAGE_FULL -> {
                        // Full image mode hides the other splash views and paints the root black
                        // before the new image is loaded.
                        activity.resetSplashMedia()
                        activity.viewBinding.bannerImage.visibility = View.GONE
                        activity.viewBinding.videoContainer.visibility = View.GONE
                        activity.viewBinding.videoThumbnail.visibility = View.INVISIBLE
                        activity.viewBinding.playerView.visibility = View.INVISIBLE
                        activity.viewBinding.splashLogo.visibility = View.GONE
                        activity.viewBinding.rootLayout.setBackgroundColor(Color.BLACK)
                        activity.viewBinding.fullImage.setImageDrawable(null)
                        // An identity matrix clears any fit left from an earlier image;
                        // DrawableCallback sets the new one after loading.
                        activity.viewBinding.fullImage.imageMatrix = Matrix()
                        activity.viewBinding.fullImage.visibility = View.VISIBLE
                        // Alpha 0 keeps the image transparent until the posted FullImageFadeInTask
                        // runs.
                        activity.viewBinding.fullImage.alpha = 0.0f
                        activity.shownAtMillis = 0L
                        activity.remainingDisplayMillis = 2500L
                        activity.imageDone.set(false)
                        // This uses the same request-id pattern as the banner path, but with
                        // fullImageIndex and isFullImageActive.
                        val requestId = activity.fullImageIndex + 1
                        activity.fullImageIndex = requestId
                        activity.fullImageJob?.cancel(null)
                        activity.fullImageJob = null
                        activity.fullImageJob = activity.lifecycleScope.launch { activity.awaitFullImage(requestId) }
                        MainActivity.loadImageInto(
                            activity.viewBinding.fullImage,
                            frontImgUrl,
                            false,
                            100,
                            DrawableCallback(activity, requestId, resolvedItem, 1),
                            ImageLoadFailedCallback(activity, requestId, 1),
                        )
                        MainActivity.restartSplashTimeout(activity)
                    }
                    BannerType.VIDEO -> {
                        activity.hideSplashMedia()
                        // Player readiness is reset and the state starts at THUMBNAIL before the
                        // thumbnail and video are loaded.
                        activity.playerPrepared = false
                        activity.splashState = PlayerState.THUMBNAIL
                        activity.viewBinding.videoContainer.visibility = View.VISIBLE
                        activity.prepareVideoMode()
                        activity.viewBinding.videoThumbnail.visibility = View.INVISIBLE

                        // Accepts RRGGBB or AARRGGBB (optionally prefixed with '#'); -1 otherwise
                        val colorHex = bgColor.trim().removePrefix("#")
                        val parsedColor = if (!colorHex.isBlank()) {
                            val argbHex = when (colorHex.length) {
                                // Example: "#336699" becomes "336699", then "FF336699", which is
                                // parsed as an opaque colour.
                                6 -> "FF" + colorHex
                                8 -> colorHex
                                else -> null
                            }
                            // Parsing through Long avoids overflow when the alpha is above 7F, and
                            // toInt keeps the low 32 bits. Invalid hex gives -1, which is
                            // 0xFFFFFFFF or opaque white, so a missing or bad value paints the
                            // background white.
                            if (argbHex != null) argbHex.toLongOrNull(16)?.toInt() ?: -1 else -1
                        } else {
                            -1
                        }
                        activity.videoBackgroundColor = parsedColor
                        activity.viewBinding.rootLayout.setBackgroundColor(parsedColor)
                        // The logo starts invisible; a successful load reports through
                        // MainActivityCallback with kind 1.
                        activity.viewBinding.videoLogo.visibility = View.INVISIBLE

                        if (logoUrl.isBlank()) {
                            activity.onLogoUnavailable()
                        } else {
                            var isSvg = false
                            if (!logoUrl.isBlank()) {
                                try {
                                    // Only the URI path is tested, so a query such as "?v=2" after
                                    // ".svg" still counts as SVG; an unparsable URL throws, is
                                    // swallowed and is treated as non-SVG.
                                    val path = URI(logoUrl.trim()).path
                                    val lowerPath = path?.lowercase(Locale.ROOT)
                                    isSvg = (lowerPath ?: "").endsWith(".svg")
                                } catch (e: Exception) {
                                }
                            }
                            // An SVG logo is not loaded and takes the same path as a missing logo.
                            if (isSvg) {
                                activity.onLogoUnavailable()
                            } else {
                                MainActivity.loadImageInto(
                                    activity.viewBinding.videoLogo,
                                    logoUrl,
                                    false,
                                    null,
                                    onSuccess = MainActivityCallback(activity, 1),
                                    onFailure = LogoLoadFailedCallback(activity, logoUrl),
                                )
                            }
                        }

                        // The earlier video job is cancelled, and prepareVideo then runs for this
                        // item while the thumbnail load below proceeds at the same time.
                        activity.videoJob?.cancel(null)
                        activity.videoJob = activity.lifecycleScope.launch { activity.prepareVideo(resolvedItem) }
                        MainActivity.loadImageInto(
                            activity.viewBinding.videoThumbnail,
                            thumbUrl,
                            false,
                            null,
                            onSuccess = ThumbnailLoadedCallback(activity, resolvedItem, mediaUrl),
                            onFailure = { RunnableTask(activity, 23, resolvedItem).run() },
                        )
                    }
                }
            }
        }
    }
}
