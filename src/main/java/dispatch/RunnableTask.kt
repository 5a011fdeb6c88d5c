package dispatch

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.audio.AudioManagerCompat
import androidx.media3.common.util.ConditionVariable
import androidx.media3.exoplayer.analytics.MediaMetricsListener
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView
import androidx.media3.ui.PlayerView

import banner.BannerItem
import banner.ImageType

import co.kr.garrera.android.JsonHelper
import co.kr.garrera.android.LollipopFixedWebView
import co.kr.garrera.android.MainActivity
import co.kr.garrera.android.MediaUploadConfig
import co.kr.garrera.android.NativeViewRequest

import com.facebook.AccessToken
import com.facebook.AccessTokenManager
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphRequestBatch
import com.facebook.ProgressOutputStream
import com.facebook.appevents.AccessTokenAppIdPair
import com.facebook.appevents.AppEvent
import com.facebook.appevents.AppEventQueue
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.perf.metrics.AppStartTrace

import convert.ConvertResult
import convert.ConvertViewModel
import convert.LoadErrorPoster

import fonts.FontCallbackHolder

import perfmetrics.ForegroundEvent
import perfmetrics.ForegroundEventBuilder
import perfmetrics.ForegroundState

import prefs.PrefsHolder

import providers.PendingQueue
import providers.ProviderSlot

import recording.MetricsEntry
import recording.MetricsRecorder

import results.ResultEvent

import suppliers.ValueListener
import suppliers.ValueSupplier

import unnamed.MediaListActionHandler

import java.util.ArrayList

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
     * ClassCastException. Any kind not listed, including negatives, falls to the last branch.
     */
    override fun run() {
        when (kind) {
            0 -> (target as ResultHandler).onResult(argument as ResultEvent)
            1 -> {
                val activity = target as MainActivity
                val callback = argument as MediaListActionHandler
                try {
                    // Any exception from the lookup, including a failure inside the first callback
                    // call, leads to the callback receiving null.
                    callback.invoke(AdvertisingIdClient.getAdvertisingIdInfo(activity).id)
                } catch (e: Exception) {
                    callback.invoke(null)
                }
            }
            2 -> (target as FontCallbackHolder).onFontLoaded(argument as Typeface)
            3 -> {
                val holder = target as PrefsHolder
                val context = argument as Context?
                if (holder.prefs == null && context != null) {
                    holder.prefs = context.getSharedPreferences("FirebasePerfSharedPrefs", 0)
                }
            }
            // Passing false tells the scheduler not to reschedule the job.
            4 -> (target as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)
            5 -> {
                val trace = target as AppStartTrace
                val event = (argument as ForegroundEventBuilder).build() as ForegroundEvent
                trace.b.c(event, ForegroundState.FOREGROUND_BACKGROUND)
            }
            6 -> {
                val recorder = target as MetricsRecorder
                val entry = argument as MetricsEntry
                recorder.record(entry.metric, entry.state)
            }
            7 -> {
                val viewModel = target as ConvertViewModel
                val uri = argument as Uri
                // Interruption and any other failure both end in an empty ConvertResult, so the
                // sink always receives a result. Only non-interrupt failures are also posted to
                // the main looper.
                val result = try {
                    viewModel.convert(uri)
                } catch (ie: InterruptedException) {
                    ConvertResult()
                } catch (e: Throwable) {
                    Handler(Looper.getMainLooper()).post(LoadErrorPoster(e, 0))
                    ConvertResult()
                }
                viewModel.resultSink.accept(result)
            }
            8 -> PlayerView.a(target as PlayerView, argument as Bitmap?)
            9 -> androidx.activity.m_2.`_access$addObserverForBackInvoker`(
                target as androidx.fragment.app.B_2,
                argument as androidx.activity.x_2
            )
            10 -> {
                val queue = target as androidx.lifecycle.h_2
                val runnable = argument as Runnable
                // offer() returns false instead of blocking when the queue cannot take more, so
                // the failure surfaces here as an exception.
                if (!queue.d.offer(runnable)) {
                    throw IllegalStateException("cannot enqueue any more runnables")
                }
                queue.a()
            }
            11 -> SimpleBasePlayer.d(target as SimpleBasePlayer, argument as PlayerCommand)
            12 -> AudioManagerCompat.a(target as Context, argument as ConditionVariable)
            13 -> MediaMetricsListener.d(target as MediaMetricsListener, argument as TrackChangeEvent)
            14 -> MediaMetricsListener.c(target as MediaMetricsListener, argument as NetworkEvent)
            15 -> MediaMetricsListener.a(target as MediaMetricsListener, argument as PlaybackErrorEvent)
            16 -> MediaMetricsListener.b(target as MediaMetricsListener, argument as PlaybackMetrics)
            17 -> MediaMetricsListener.e(target as MediaMetricsListener, argument as PlaybackStateEvent)
            18 -> SphericalGLSurfaceView.b(target as SphericalGLSurfaceView, argument as SurfaceTexture?)
            19 -> {
                val slot = target as ProviderSlot
                val supplier = argument as ValueSupplier
                // The check runs before the lock, so a second call throws before anything is
                // replaced. Under the lock the listener is taken and cleared while the supplier is
                // stored, so the listener is notified outside the lock. A null listener there
                // throws only after the supplier is already stored.
                if (slot.supplier !== ProviderSlot.UNSET) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                val listener: ValueListener?
                synchronized(slot) {
                    listener = slot.listener
                    slot.listener = null
                    slot.supplier = supplier
                }
                listener!!.onProvided(supplier)
            }
            20 -> deliverPending()
            21 -> {
                val h = target as MainActivity
                // The callback and the pending flag are stored before the check, so when the
                // splash is not dismissed or the API is not ready, the request stays recorded
                // rather than lost.
                h.pendingVisibilityCallback = argument as String
                h.webViewVisiblePending = true
                if (h.splashDismissed && h.apiReady) {
                    Log.d("SPLASH_V3", "→ already visible, sending immediately")
                    h.dispatchWebViewVisible()
                } else {
                    Log.d("SPLASH_V3", "→ not visible yet, pending")
                }
            }
            22 -> {
                val h = target as MainActivity
                val request = argument as NativeViewRequest

                try {
                    // The bitmap matches the web view's current size. A zero width or height makes
                    // createBitmap throw IllegalArgumentException, which is caught below.
                    val originalBitmap = Bitmap.createBitmap(
                        (h.viewBinding.startOpacityAnimation as LollipopFixedWebView).width,
                        (h.viewBinding.startOpacityAnimation as LollipopFixedWebView).height,
                        Bitmap.Config.ARGB_8888
                    )
                    // The request's bounds are multiplied by the web view's scale before cropping.
                    val scale = (h.viewBinding.startOpacityAnimation as LollipopFixedWebView).scale
                    val canvas = Canvas(originalBitmap)
                    (h.viewBinding.startOpacityAnimation as LollipopFixedWebView).draw(canvas)
                    // Offsets are rounded up and sizes rounded down, so the crop stays inside the
                    // scaled rectangle. For example, left 11, width 101 and scale 1.5 give x =
                    // ceil(16.5) = 17 and width = floor(151.5) = 151. A crop that reaches past the
                    // bitmap's edge throws IllegalArgumentException, which is answered with the
                    // error callback below.
                    val clipBitmap = Bitmap.createBitmap(
                        originalBitmap,
                        Math.ceil(request.left.toDouble() * scale.toDouble()).toInt(),
                        Math.ceil(request.top.toDouble() * scale.toDouble()).toInt(),
                        Math.floor(request.width.toDouble() * scale.toDouble()).toInt(),
                        Math.floor(request.height.toDouble() * scale.toDouble()).toInt()
                    )
                    val uri = h.saveBitmap(clipBitmap)

                    // A null URI means saving failed. The error JSON is sent only when the request
                    // carries a callback function.
                    if (uri == null) {
                        request.callbackFunction?.let {
                            h.callJsFunction2(
                                it,
                                JsonHelper.instance.toJson(linkedMapOf<String, Any?>("errorCode" to "ERROR"))
                            )
                        }
                    } else {
                        // Only "story" passes the callback on. Every other type reports "{}" as
                        // soon as the chooser is started, without waiting for the share to finish.
                        if (request.type == "story") {
                            h.shareToInstagramStory(uri, request.callbackFunction)
                        } else {
                            // 普通分享
                            val shareIntent = Intent(android.content.Intent.ACTION_SEND)
                            shareIntent.type = "image/*"
                            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri)
                            h.startActivity(Intent.createChooser(shareIntent, "공유하기"))
                            request.callbackFunction?.let { h.callJsFunction2(it, "{}") }
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    // Only IllegalArgumentException is turned into the error callback, and any
                    // other exception propagates out of run().
                    request.callbackFunction?.let {
                        h.callJsFunction2(
                            it,
                            JsonHelper.instance.toJson(linkedMapOf<String, Any?>("errorCode" to "ERROR"))
                        )
                    }
                }
            }
            23 -> {
                val h = target as MainActivity
                val req = argument as BannerItem
                h.showSplashState(req, ImageType.THUMBNAIL, "thumbnail load failed")
            }
            24 -> {
                val h = target as MainActivity
                h.openFileUpload(argument as MediaUploadConfig)
            }
            25 -> {
                val manager = target as AccessTokenManager
                val callback = argument as AccessToken.AccessTokenRefreshCallback
                AccessTokenManager.b(manager, callback)
            }
            26 -> {
                val context = target as Context
                val value = argument as String
                FacebookSdk.i(context, value)
            }
            27 -> {
                GraphRequest.Companion.b(
                    target as ArrayList<*>,
                    argument as GraphRequestBatch
                )
            }
            28 -> ProgressOutputStream.a(
                target as GraphRequestBatch.OnProgressCallback,
                argument as ProgressOutputStream
            )
            else -> {
                val pair = target as AccessTokenAppIdPair
                val event = argument as AppEvent
                AppEventQueue.b(pair, event)
            }
        }
    }

    /**
     * Under the queue's lock, a null values list means the supplier is kept unresolved in pending.
     * Otherwise get() is called while the lock is held and its result is appended.
     */
    private fun deliverPending() {
        val queue = target as PendingQueue
        val supplier = argument as ValueSupplier
        synchronized(queue) {
            val values = queue.values
            if (values == null) queue.pending.add(supplier) else values.add(supplier.get())
        }
    }
}
