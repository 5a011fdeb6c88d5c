/*
 * Runs one of several deferred jobs chosen by an integer kind, casting the stored target and
 * argument to the types that kind expects. Most kinds forward straight to a method on the target.
 * Kind 22 renders the web view into a bitmap, crops it, saves it and shares it. Results go back
 * through a handler invocation, a view model's result sink, or a JavaScript callback named in the
 * request. The three constructor values are all the state, and nothing is shared between kinds.
 */
package dispatch

import android.app.job.JobParameters
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import banner.BannerItem
import banner.ImageType

import co.kr.garrera.android.AppGlobals
import co.kr.garrera.android.MainActivity
import co.kr.garrera.android.MediaUploadConfig
import co.kr.garrera.android.NativeViewRequest

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.ads.identifier.AdvertisingIdClient

import convert.ConvertResult
import convert.ConvertViewModel
import convert.LoadErrorPoster

import unnamed.MediaListActionHandler

/**
 * Runs one of several deferred actions, selected by [kind], on [target] with [argument].
 */
class RunnableTask(
    val target: Any,
    val kind: Int,
    val argument: Any?,
) : Runnable {
    /**
     * Each kind expects a specific target and argument type, and a mismatch throws
     * ClassCastException. Any kind not listed does nothing.
     */
    override fun run() {
        when (kind) {
            1 -> {
                val activity = target as MainActivity
                val callback = argument as MediaListActionHandler
                try {
                    // Any exception from the advertising-id lookup turns into a null passed to the
                    // callback, so the caller gets null instead of an id.
                    callback.invoke(AdvertisingIdClient.getAdvertisingIdInfo(activity).id)
                } catch (e: Exception) {
                    callback.invoke(null)
                }
            }
            // Passing false for wantsReschedule marks the job done without asking the scheduler to
            // run it again.
            4 -> (target as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)
            7 -> {
                val viewModel = target as ConvertViewModel
                val uri = argument as Uri
                // An interrupt yields an empty ConvertResult silently. Any other throwable also
                // posts a LoadErrorPoster to the main looper before yielding an empty result.
                val result = try {
                    viewModel.convert(uri)
                } catch (ie: InterruptedException) {
                    ConvertResult()
                } catch (e: Throwable) {
                    Handler(Looper.getMainLooper()).post(LoadErrorPoster(e, 0))
                    ConvertResult()
                }
                // The sink receives a result on every path, including both failure paths.
                viewModel.resultSink.accept(result)
            }
            21 -> {
                val activity = target as MainActivity
                // The callback name and pending flag are stored first, so a later visibility
                // change can still deliver them when the splash flags are not both set yet.
                activity.pendingVisibilityCallback = argument as String
                activity.webViewVisiblePending = true
                if (activity.splashDismissed && activity.splashUiHidden) {
                    Log.d("SPLASH_V3", "→ already visible, sending immediately")
                    activity.sendWebViewVisibilityCallback()
                } else {
                    Log.d("SPLASH_V3", "→ not visible yet, pending")
                }
            }
            22 -> {
                val activity = target as MainActivity
                val request = argument as NativeViewRequest

                try {
                    // The bitmap matches the web view's current size. A zero width or height makes
                    // createBitmap throw IllegalArgumentException, which the catch below turns
                    // into the error callback.
                    val originalBitmap = Bitmap.createBitmap(
                        activity.viewBinding.webView.width,
                        activity.viewBinding.webView.height,
                        Bitmap.Config.ARGB_8888
                    )
                    // The request's bounds are multiplied by the web view's scale before cropping.
                    val scale = activity.viewBinding.webView.scale
                    val canvas = Canvas(originalBitmap)
                    activity.viewBinding.webView.draw(canvas)
                    // Offsets round up and sizes round down. With scale 1.5, left 10 gives 15 and
                    // width 101 gives 151 (from 151.5). A crop reaching past the bitmap throws
                    // IllegalArgumentException.
                    val clipBitmap = Bitmap.createBitmap(
                        originalBitmap,
                        Math.ceil(request.left.toDouble() * scale.toDouble()).toInt(),
                        Math.ceil(request.top.toDouble() * scale.toDouble()).toInt(),
                        Math.floor(request.width.toDouble() * scale.toDouble()).toInt(),
                        Math.floor(request.height.toDouble() * scale.toDouble()).toInt()
                    )
                    val uri = activity.saveBitmapToCache(clipBitmap)

                    // A null uri means the bitmap was not saved, so the callback, if named,
                    // receives {"errorCode":"ERROR"}.
                    if (uri == null) {
                        request.callbackFunction?.let {
                            activity.callJsFunction(
                                it,
                                AppGlobals.gson.toJson(linkedMapOf<String, Any?>("errorCode" to "ERROR"))
                            )
                        }
                    } else {
                        // For "story" the callback name is handed on to the story share, which
                        // then owns the reply.
                        if (request.type == "story") {
                            activity.shareToInstagramStory(uri, request.callbackFunction)
                        } else {
                            // A plain share through the chooser
                            val shareIntent = Intent(Intent.ACTION_SEND)
                            shareIntent.type = "image/*"
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                            activity.startActivity(Intent.createChooser(shareIntent, "공유하기"))
                            // "{}" is sent as soon as the chooser starts, not after the user picks
                            // a target.
                            request.callbackFunction?.let { activity.callJsFunction(it, "{}") }
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    request.callbackFunction?.let {
                        activity.callJsFunction(
                            it,
                            AppGlobals.gson.toJson(linkedMapOf<String, Any?>("errorCode" to "ERROR"))
                        )
                    }
                }
            }
            23 -> {
                val activity = target as MainActivity
                val banner = argument as BannerItem
                // The banner's thumbnail failure is reported with a fixed message.
                activity.onSplashMediaFailed(banner, ImageType.THUMBNAIL, "thumbnail load failed")
            }
            24 -> {
                val activity = target as MainActivity
                activity.openMediaPicker(argument as MediaUploadConfig)
            }
        }
    }
}
