/*
 * Answers the WebView's browser-chrome callbacks for MainActivity and keeps the full-screen state
 * in the activity's fields. A pop-up window gets a throwaway WebView whose first navigation goes
 * to an ACTION_VIEW intent. A geolocation prompt is answered from the activity's location
 * permission. A file chooser starts an image picker for request code 1098 and leaves the callback
 * on the activity. Full-screen video wraps the page's custom view in a ConsumingFrameLayout on the
 * decor view. onShowCustomView stores the view, container and callback on the activity, and
 * onHideCustomView reads and clears them, so a hide only undoes a show that came before it.
 */
package co.kr.garrera.android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.support.v4.media.session.SessionLogger
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import app.ui.AppUtils

class MainWebChromeClient(
    val mainActivity: MainActivity,
    val hostActivity: MainActivity
) : WebChromeClient() {

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // Throws if no WebView is passed; its context builds the temporary view and starts the
        // outside intent.
        val ctx = view!!.context

        val tmpWebView = WebView(ctx)
        // The new window's first navigation opens in the browser, then the hidden view goes.
        tmpWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                view?.destroy()
                return true
            }
        }

        // The transport in resultMsg.obj carries the WebView that hosts the new window, and
        // sendToTarget hands it back. Returning true reports that a window was made.
        val transport = resultMsg!!.obj as WebView.WebViewTransport
        transport.webView = tmpWebView
        resultMsg.sendToTarget()

        return true
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?, callback: GeolocationPermissions.Callback?
    ) {
        SessionLogger.log(Log.DEBUG, "WEBCC", "onGeolocationPermissionsShowPrompt")
        // The result is compared with PERMISSION_GRANTED. In invoke(origin, allow, retain),
        // passing true, true grants this origin and lets WebView keep that choice.
        var ok = hostActivity.checkLocationPermission(1)
        if (ok == PackageManager.PERMISSION_GRANTED) {
            if (callback != null) callback.invoke(origin, true, true)
        } else {
            callback?.invoke(origin, false, false) // the page hears of a later grant through onGeolocationPermissionChanged
        }
    }

    override fun onHideCustomView() {
        super.onHideCustomView()
        val ctx = mainActivity

        // Goes back to portrait, the orientation that onShowCustomView had switched to sensor.
        ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

        // With no custom view showing, only the orientation is reset. customViewCallback is
        // non-null here because onShowCustomView sets it together with customView.
        if (ctx.customView != null) {
            AppUtils.setSystemBarsVisible(ctx, false, ctx.customView!!)
            val content = ctx.getWindow().getDecorView() as FrameLayout
            content.removeView(ctx.fullscreenContainer)

            // The callback runs before the fields are cleared. Setting customView to null is what
            // lets the next onShowCustomView get past its duplicate check.
            ctx.customViewCallback!!.onCustomViewHidden()
            ctx.fullscreenContainer = null
            ctx.customView = null
        }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        super.onShowCustomView(view, callback)

        val activity = mainActivity
        if (activity.customView != null) {
            // 2) 이미 하나 떠 있다면 중복 호출 무시
            callback!!.onCustomViewHidden()
            return
        }
        val window = activity.window
        val decorView: View? = window?.decorView

        // The cast throws if the window is missing or its decor view is not a FrameLayout.
        val decor: FrameLayout = decorView as FrameLayout
        val helper = ConsumingFrameLayout(activity)
        activity.fullscreenContainer = helper

        val lp = activity.fullScreenLayoutParams
        // The same layout params size the custom view inside the helper and the helper inside the
        // decor view.
        helper.addView(view, lp)

        decor.addView(helper, lp)

        activity.customView = view

        AppUtils.setSystemBarsVisible(activity, true, view )

        // Sensor orientation lets the video turn to landscape; onHideCustomView puts portrait
        // back.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        activity.customViewCallback = callback
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        SessionLogger.log(Log.DEBUG, "WEBCC", "onShowFileChoose")
        // Kept on the activity so the result for request code 1098 can be answered there.
        // Returning true claims the request, so that callback is the one that must later get the
        // Uris.
        mainActivity.fileChooserCallback = filePathCallback
        // Only openable images are offered, whatever fileChooserParams asks for.
        val intent = Intent("android.intent.action.GET_CONTENT")
        intent.addCategory("android.intent.category.OPENABLE")
        intent.setType("image/*")
        mainActivity.startActivityForResult(intent, 1098)
        return true
    }

}
