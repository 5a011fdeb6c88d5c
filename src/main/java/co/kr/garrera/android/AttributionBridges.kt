package co.kr.garrera.android

import android.webkit.JavascriptInterface
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.appsflyer.AppsFlyerLib

/** The page's `appsFlyer` bridge: logs an in-app event with its values (a JSON object). */
class AppsFlyerBridge(val activity: MainActivity) {
    @JavascriptInterface
    fun logEvent(eventName: String, eventValues: String?) {
        val values: Map<String, Any>? = eventValues?.let { AppGlobals.gson.fromJson(it, StringMapTypeToken().type) }
        AppsFlyerLib.getInstance().logEvent(activity.applicationContext, eventName, values)
    }
}

/** The page's `adjust` bridge: tracks an event token with its callback parameters (AdJustParamBean JSON). */
class AdjustBridge {
    @JavascriptInterface
    fun trackEvent(eventToken: String, params: String?) {
        val event = AdjustEvent(eventToken)
        params?.let { AppGlobals.gson.fromJson(it, AdJustParamBean::class.java) }?.callbackParams?.forEach {
            event.addCallbackParameter(it.key, it.value)
        }
        Adjust.trackEvent(event)
    }
}
