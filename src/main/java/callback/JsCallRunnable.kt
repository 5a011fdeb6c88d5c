package callback

import co.kr.garrera.android.AnalyticsHolder
import co.kr.garrera.android.MainActivity

/** Calls the page's function [functionName] with [jsonData] (AnalyticsHolder.callScript). */
class JsCallRunnable(
    val jsonData: String?,
    val functionName: String,
    val activity: MainActivity,
    val kind: Int,
) : Runnable {
    override fun run() {
        if (activity.webViewReleased) return
        activity.viewBinding.webView.evaluateJavascript(AnalyticsHolder.callScript(functionName, jsonData), null)
    }
}
