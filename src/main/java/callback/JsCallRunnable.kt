/*
 * Posted to call a page function, and skipped once the activity's web view is released.
 */
package callback

import co.kr.garrera.android.AppGlobals
import co.kr.garrera.android.MainActivity

/** Calls the page's function [functionName] with [jsonData] (AppGlobals.callScript). */
class JsCallRunnable(
    val jsonData: String?,
    val functionName: String,
    val activity: MainActivity,
    val kind: Int,
) : Runnable {
    override fun run() {
        if (activity.webViewReleased) return
        // The script's result is not used, so no result callback is given.
        activity.viewBinding.webView.evaluateJavascript(AppGlobals.callScript(functionName, jsonData), null)
    }
}
