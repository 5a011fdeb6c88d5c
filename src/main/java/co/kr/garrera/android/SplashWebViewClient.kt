/*
 * Handles the splash WebView's page lifecycle, resource requests and navigation on behalf of
 * MainActivity. Loading ct_main.js reports init step 1 to the activity. Finishing the page at
 * pendingUri's path reports step 2, or step 3 on a onelink.me host. Errors are recorded to
 * Crashlytics and can set webLoadFailed. Requests prefixed with recommend are served as
 * Glide-loaded JPEGs, and paths listed in AppGlobals.resourceMap are served from raw resources.
 * tel, intent and market links are handed to other apps or the store instead of loading in the
 * WebView.
 */
package co.kr.garrera.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.bumptech.glide.Glide
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URISyntaxException

@Suppress("DEPRECATION")
class SplashWebViewClient(
    @JvmField val activity: MainActivity
) : WebViewClient() {

    /**
     * Not assigned in this class; onPageFinished compares only its path with the finished page's
     * path, so a different host or query still matches.
     */
    var pendingUri: Uri? = null

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        // Cookies are flushed on every resource load, before the ct_main.js check.
        CookieManager.getInstance().flush()

        if (url != null) {
            // Only a resource whose last path segment is exactly ct_main.js reports step 1;
            // /js/ct_main.js?v=3 matches, but /js/ct_main.min.js does not.
            if (Uri.parse(url).lastPathSegment != "ct_main.js") {
                return
            }
            activity.onWebAppInitStep(1)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        view?.postVisualStateCallback(0, WebViewVisualStateCallback(this))

        val uri = Uri.parse(url)
        val path = uri.path
        val pendingUriPath = pendingUri?.path

        // Paths are compared as strings; a host that contains onelink.me anywhere reports step 3
        // instead of step 2.
        if (pendingUriPath == path) {
            if (uri.host?.contains("onelink.me") == true) {
                activity.onWebAppInitStep(3)
            } else {
                activity.onWebAppInitStep(2)
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Each new page stops geolocation updates, unregisters the sensor listener and clears both
        // helpers' callbacks and origin, so results requested by the previous page are not
        // delivered after navigation.
        val geolocationHelper = activity.geolocationHelper
        geolocationHelper.stopUpdates()
        geolocationHelper.callback = null
        geolocationHelper.origin = null
        val sensorHelper = activity.sensorHelper
        val listener = sensorHelper.listener
        if (listener != null) {
            sensorHelper.sensorManager.unregisterListener(listener)
        }
        sensorHelper.listener = null
        sensorHelper.callback = null
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)

        val url = request?.url.toString()
        val errorCode = error?.errorCode
        val errorMsg = "webAppError. url:$url, errorCode:$errorCode"
        // Every resource error, main frame or not, is recorded as a non-fatal exception with its
        // URL and code.
        FirebaseCrashlytics.getInstance().recordException(RuntimeException(errorMsg))

        // Before the web app engine has loaded or init has started, an error on the root path "/"
        // marks the load as failed, even when it is not the main frame.
        if (!activity.webAppEngineLoaded || !activity.webAppInitStarted) {
            val errPath = request?.url?.path
            if (errPath == "/") {
                android.support.v4.media.session.SessionLogger.log(Log.WARN, "SPLASH", "webAppReceivedError on root: errorCode=$errorCode")
                activity.webLoadFailed = true
            }
        }

        // A main-frame error also marks the load as failed while the splash is still showing;
        // after dismissal, errors are only recorded to Crashlytics.
        if (request?.isForMainFrame == true && !activity.splashDismissed) {
            Log.d("SPLASH_V3", "⚠ webLoadError mainFrame errorCode=$errorCode")
            activity.webLoadFailed = true
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, response)
        val url = request?.url
        val res = response?.toString()
        FirebaseCrashlytics.getInstance().recordException(RuntimeException("HttpError. request:$url, response:$res"))
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        super.onReceivedSslError(view, handler, error)
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        android.support.v4.media.session.SessionLogger.log(Log.WARN, "CtWebView", "onRenderProcessGone. ")
        activity.recreate() // onDestroy removes and destroys the dead WebView; the new screen gets a fresh one
        return true
    }

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        val uri = Uri.parse(url)
        val path = uri.path

        // Such URLs have their leading 9-character "recommend" prefix cut off; since the URL
        // starts with it, indexOf returns 0 and the rest is the image URL to load.
        if (url?.startsWith("recommend") == true) {
            var replaceUrl = url
            val recommendIdx = url.indexOf("recommend")
            if (recommendIdx >= 0) {
                replaceUrl = url.replaceRange(recommendIdx, recommendIdx + 9, "")
            }

            // Serve the image loaded through Glide as a JPEG response
            try {
                // Glide loads the image synchronously on this request thread through
                // submit().get(), sized to 200 by 200 with disk caching off, and the bitmap is
                // re-encoded as a JPEG at quality 80.
                val glideBitmap = Glide.with(view!!)
                    .asBitmap()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .load(replaceUrl)
                    .override(200)
                    .submit()
                val glideBitmapObj = glideBitmap.get()
                val jpgData = ByteArrayOutputStream().let { stream ->
                    glideBitmapObj.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                    stream.toByteArray()
                }
                val jpgInputStream = ByteArrayInputStream(jpgData)
                return WebResourceResponse("image/jpg", "UTF-8", jpgInputStream)
            } catch (e: Exception) {
                // On any failure the request falls through to the resource-map lookup and then to
                // default handling.
                e.printStackTrace()
            }
        }

        // Paths listed in AppGlobals.resourceMap are served from the raw resource named by the map
        // value. The MIME type is chosen from the font extension, and any other extension gets a
        // null type; woff2 does not end with woff, so the checks do not overlap.
        if (AppGlobals.resourceMap.containsKey(path)) {
            val fileName = AppGlobals.resourceMap[uri.path]
            val rawPackage = activity.packageName
            val fileId = activity.resources.getIdentifier(fileName, "raw", rawPackage)
            val inputStream = activity.resources.openRawResource(fileId)

            val mimeType = when {
                path?.endsWith("eot") == true -> "application/vnd.ms-fontobject"
                path?.endsWith("woff") == true -> "font/woff"
                path?.endsWith("woff2") == true -> "font/woff2"
                path?.endsWith("ttf") == true -> "font/ttf"
                else -> null
            }
            // The CORS header names the https origin of AppGlobals.domain, which lets pages on
            // that domain use these fonts.
            val origin = "https://" + AppGlobals.domain

            return WebResourceResponse(mimeType, "utf-8", inputStream).apply {
                responseHeaders = mapOf("Access-Control-Allow-Origin" to origin)
            }
        }

        return super.shouldInterceptRequest(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        val uri = Uri.parse(url)

        if (uri.scheme == "tel") {
            // tel links open the dialer with the number filled in rather than placing a call.
            activity.startActivity(Intent("android.intent.action.DIAL", uri))
            return true
        }

        if (url?.startsWith("intent://send") == true) {
            try {
                val targetIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                val targetActivity = activity.packageManager.resolveActivity(targetIntent, 0)

                if (targetActivity != null) {
                    targetIntent.addCategory("android.intent.category.BROWSABLE")
                    // Clearing the component and selector and adding BROWSABLE means the launch
                    // goes only to activities that accept browsable intents for this data, not to
                    // a component named in the link.
                    targetIntent.component = null
                    targetIntent.selector = null

                    try {
                        activity.startActivityIfNeeded(targetIntent, -1)
                    } catch (e: ActivityNotFoundException) {
                        return false
                    }
                    return true
                }

                val marketPackageName = targetIntent.getPackage()

                if (marketPackageName != null && marketPackageName == "com.kakao.talk") {
                    val marketUri = Uri.parse("market://details?id=$marketPackageName")
                    activity.startActivity(Intent("android.intent.action.VIEW", marketUri))
                    return true
                }

                return true
            } catch (e: Exception) {
                e.printStackTrace()
                return true
            }
        }

        if (uri.scheme != "intent") {
            if (url?.startsWith("market://details") == true) {
                val parseIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                activity.startActivity(parseIntent)
                return true
            }
            return false
        }

        // An intent URI that cannot be parsed is swallowed by returning true, so the WebView does
        // not try to load it.
        val anotherIntent = try { Intent.parseUri(url, Intent.URI_INTENT_SCHEME) } catch (e: URISyntaxException) { return true }
        val anotherActivity = activity.packageManager.resolveActivity(anotherIntent, 0)

        // When no app resolves, the kakaotalk, vnd.youtube and supertoss schemes open the store
        // page for the intent's package, if one is set; all other cases let the WebView handle the
        // URL.
        if (anotherActivity == null) {
            if (anotherIntent.scheme == "kakaotalk" ||
                anotherIntent.scheme == "vnd.youtube" ||
                anotherIntent.scheme == "supertoss"
            ) {
                val packageName = anotherIntent.getPackage()
                if (packageName != null) {
                    val marketUri = Uri.parse("market://details?id=$packageName")
                    activity.startActivity(Intent("android.intent.action.VIEW", marketUri))
                    return true
                }
            }
            return false
        }

        // On SDK 18 or lower, the intent's data string is opened with a plain VIEW intent, and the
        // WebView also proceeds with the URL.
        if (android.os.Build.VERSION.SDK.toInt() <= 18) {
            val viewUri = Uri.parse(anotherIntent.dataString)
            activity.startActivity(Intent("android.intent.action.VIEW", viewUri))
            return false
        }

        anotherIntent.addCategory("android.intent.category.BROWSABLE")
        anotherIntent.component = null
        anotherIntent.selector = null

        try {
            // If startActivityIfNeeded returns false, the WebView goes on to load the URL.
            if (activity.startActivityIfNeeded(anotherIntent, -1)) {
                return true
            }
        } catch (e: ActivityNotFoundException) {
            return false
        }

        return false
    }
}
