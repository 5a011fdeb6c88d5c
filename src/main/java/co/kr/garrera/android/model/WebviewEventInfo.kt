/*
 * Webview event payload carrying a trace id, string parameters and an event type, nested inside
 * RequestEventLog.
 */
package co.kr.garrera.android.model

import com.google.gson.annotations.SerializedName
import java.util.HashMap

data class WebviewEventInfo (
    @SerializedName("logTraceId") private var logTraceId : String,
    @SerializedName("webviewParams") private var webviewParams : HashMap<String, String>,
    @SerializedName("webEventType") private var webEventType : String,
)
