// Stand-in for Google Mobile Ads (play-services-ads: its play-services-ads-api is not on Maven Central): no ads.
package com.google.android.gms.ads

import android.webkit.WebView

object MobileAds {
    /** The SDK would link the web view's ad tags to the app's ads session; ads are not available here. */
    @JvmStatic
    fun registerWebView(webView: WebView) {}
}
