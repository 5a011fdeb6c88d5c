// Stand-in for the Airbridge attribution SDK (not on Maven Central): the two calls the app makes, no tracking.
package co.ab180.airbridge

import android.util.Log
import android.webkit.WebView

object Airbridge {
    /** The SDK would add its web bridge to [webView] under [webToken]; nothing is tracked here. */
    @JvmStatic
    fun setWebInterface(webView: WebView, webToken: String) {
        Log.d("Airbridge", "web interface not available (stand-in)")
    }

    /** The SDK would send the push token to Airbridge; nothing is sent here. */
    @JvmStatic
    fun registerPushToken(token: String) {
        Log.d("Airbridge", "push token not sent (stand-in)")
    }
}
