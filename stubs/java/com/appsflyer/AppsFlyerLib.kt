// Stand-in for the AppsFlyer SDK's entry point (af-android-sdk is served, but AppsFlyerLib.init needs the SDK's
// license-verification classes com.appsflyer.lvl.*, which no served package has): it keeps the app's deep-link
// listener and logs events; no AppsFlyer server answers, so no deep link arrives unless a test hands one in.
package com.appsflyer

import android.content.Context
import android.util.Log
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult

class AppsFlyerLib private constructor() {
    private var deepLinkListener: DeepLinkListener? = null

    fun init(devKey: String, conversionListener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib = this

    fun subscribeForDeepLink(listener: DeepLinkListener) {
        deepLinkListener = listener
    }

    fun start(context: Context) {}

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
        Log.d("AppsFlyer", "event $eventName $eventValues")
    }

    /** What the SDK does when its server resolved a (deferred) deep link. */
    fun deliverDeepLink(result: DeepLinkResult) {
        deepLinkListener?.onDeepLinking(result)
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
