package callback

import co.kr.garrera.android.MainActivity
import org.json.JSONObject

/** Calls the page's function [functionName]: `name()` without data, else `name("<data as a JS string>")`. */
class JsCallRunnable(
    val jsonData: String?,
    val functionName: String,
    val activity: MainActivity,
    val kind: Int,
) : Runnable {
    override fun run() {
        if (activity.webViewReleased) return
        val script = if (jsonData == null) "$functionName()" else "$functionName(${JSONObject.quote(jsonData)})"
        activity.viewBinding.webView.evaluateJavascript(script, null)
    }
}
