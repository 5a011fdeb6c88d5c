package co.kr.garrera.android

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The main screen's WebView. */
class LollipopFixedWebView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs)
