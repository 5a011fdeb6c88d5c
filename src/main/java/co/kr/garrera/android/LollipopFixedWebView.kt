package co.kr.garrera.android

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The app's WebView (main page and ExternalWeb screen); a plain WebView. */
class LollipopFixedWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs)
