/*
 * Bridges JavaScript in ExternalWeb's WebView to native code. postMessage takes a JSON envelope
 * with action and message fields, decodes the message into a JavascriptCallRequest, and answers
 * through a named callback run via dispatchOnMainThread. The store actions read and write the
 * process-wide MemoryStore map. closeExternal ends the activity, optionally handing a callback
 * name and value back as its result. The other methods let pages detect Android and make
 * back-press calls that have no effect.
 */
package co.kr.garrera.android

import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface
import java.lang.reflect.Type

class ExternalWebInterface(private val activity: ExternalWeb) {
    private val mapType: Type = StringMapTypeToken().type
    private val gson get() = AppGlobals.gson

    /**
     * js, android 호출
     */
    @JavascriptInterface
    fun postMessage(str: String?) : String? {
        android.support.v4.media.session.SessionLogger.log(Log.DEBUG, "WEBAPPI_EXT", str)

        str?.let {
            // A JSON null envelope ends the call; every path returns null to JavaScript.
            val request = gson.fromJson<Map<String, String>?>(it, mapType) ?: return null
            val action = request["action"]
            val jsonIn = request["message"]

            when (action) {
                "saveStoreData" -> {
                    val data = gson.fromJson(jsonIn, JavascriptCallRequest::class.java)
                        ?: return null
                    // A missing key or value reports "false" to the callback, if one is named, and
                    // stores nothing.
                    val key = data.key ?: run {
                        data.callback_function?.let { cb -> activity.dispatchOnMainThread(cb, "false") }
                        return null
                    }
                    val value = data.value ?: run {
                        data.callback_function?.let { cb -> activity.dispatchOnMainThread(cb, "false") }
                        return null
                    }

                    MemoryStore.store[key] = value
                    data.callback_function?.let { cb -> activity.dispatchOnMainThread(cb, "true") }
                }
                "getStoreData" -> {
                    val data = gson.fromJson(jsonIn, JavascriptCallRequest::class.java)
                        ?: return null
                    val key = data.key ?: return null
                    // An unknown key passes null to the callback.
                    val value = MemoryStore.store[key]

                    data.callback_function?.let { cb -> activity.dispatchOnMainThread(cb, value) }
                }
                "closeExternal" -> {
                    // Without a message the activity closes with no result set.
                    jsonIn ?: run { activity.finish(); return null }

                    val data = gson.fromJson(jsonIn, JavascriptCallRequest::class.java)
                        ?: return null

                    data.callback_function?.let {
                        val intent = Intent()
                        intent.putExtra("callback_function", it)
                        data.value?.let { v -> intent.putExtra("JSON_DATA", v) }
                        // Result code 2021 carries callback_function and, when present, JSON_DATA.
                        // It is set only when a callback is named, and before finish, so the
                        // caller receives it.
                        activity.setResult(2021, intent)
                    }
                    activity.finish()
                }
            }
        }
        return null

    }

    @JavascriptInterface
    fun isAndroid(): Boolean {
        return true
    }

    @JavascriptInterface
    fun deferBackPress() {
        // 동작 없음
    }

    @JavascriptInterface
    fun releaseBackPressDefer() {
        // 동작 없음
    }
}
