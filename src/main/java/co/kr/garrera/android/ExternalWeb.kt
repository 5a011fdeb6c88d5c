package co.kr.garrera.android

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The in-app secondary web screen ("openExternalURL", request 2020): a title bar (TITLE, SUBTITLE, close button) over
 * a WebView that loads URL with its own CtAppHost bridge; "closeExternal" returns 2021 {callback_function, JSON_DATA}.
 */
class ExternalWeb : AppCompatActivity() {

    val context: Activity get() = this

    /** Schemes opened in other apps instead of in this screen. */
    val externalSchemeList = listOf("market", "mailto", "sms", "kakaotalk", "kakaolink")

    lateinit var webView: LollipopFixedWebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_external_web)
        findViewById<TextView>(R.id.external_title).text = intent.getStringExtra("TITLE")
        findViewById<TextView>(R.id.external_subtitle).text = intent.getStringExtra("SUBTITLE")
        findViewById<TextView>(R.id.external_close).setOnClickListener { finish() }
        webView = findViewById(R.id.external_web_view)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setSupportMultipleWindows(true)
        webView.addJavascriptInterface(ExternalWebInterface(this), "CtAppHost")
        webView.webViewClient = ExternalWebViewClient(this, 0)
        webView.webChromeClient = object : WebChromeClient() {
            // A window the page opens goes to the browser (ExternalWebViewClient mode 1).
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                val popup = WebView(view.context)
                popup.webViewClient = ExternalWebViewClient(this@ExternalWeb, 1)
                (resultMsg.obj as WebView.WebViewTransport).webView = popup
                resultMsg.sendToTarget()
                return true
            }
        }
        intent.getStringExtra("URL")?.let { webView.loadUrl(it) }
    }

    /** Calls the page's function [callbackFunction] with [value] as a JS string (no argument when null). */
    fun dispatchOnMainThread(callbackFunction: String, value: Any?) {
        if (!AppGlobals.isValidCallbackName(callbackFunction)) return
        runOnUiThread(EvaluateJavascriptTask(webView, AppGlobals.callScript(callbackFunction, value?.toString()), 0))
    }
}
