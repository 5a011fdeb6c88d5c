package host

import android.os.Handler
import android.os.Looper
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The web engine's part for the start and the tests (a Robolectric shadow of WebView): records every script the app
 * evaluates (and hands it to [onScript]), takes its laid-out size, shows the page unzoomed and answers a visual-state request at once, as a
 * page that has drawn does.
 */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: android.webkit.ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script)
        onScript?.invoke(script)
    }

    @RealObject
    private lateinit var view: WebView

    /** The engine takes the size its layout gives it. */
    @Implementation
    protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        View::class.java.getDeclaredMethod("setMeasuredDimension", Int::class.java, Int::class.java).apply { isAccessible = true }
            .invoke(view, View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))
    }


    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        for ((name, value) in listOf("mLeft" to left, "mTop" to top, "mRight" to right, "mBottom" to bottom)) {
            View::class.java.getDeclaredField(name).apply { isAccessible = true }.setInt(view, value)
        }
        return true
    }

    /** Device pixels per CSS pixel: the page is not zoomed. */
    @Implementation
    fun getScale(): Float = RuntimeEnvironment.getApplication().resources.displayMetrics.density

    @Implementation
    fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
        Handler(Looper.getMainLooper()).post { callback.onComplete(requestId) }
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
        var onScript: ((String) -> Unit)? = null
    }
}

/** The web engine's reading of a file-chooser result: the picked file's URI (Chromium's, which Robolectric lacks). */
@Implements(WebChromeClient.FileChooserParams::class)
class PageFileChooser {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
