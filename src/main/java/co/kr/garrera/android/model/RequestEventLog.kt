/*
 * Describes one client event for logging. Gson serializes it, and defaults fill in the device, OS
 * and app details.
 */
package co.kr.garrera.android.model

import android.os.Build
import com.google.gson.annotations.SerializedName

/**
 * Defaults are evaluated when the object is built, so timestamp is its creation time and osVersion
 * is the SDK level as a string.
 */
data class RequestEventLog(
    @SerializedName("osType") private val osType: String = "Android",
    @SerializedName("osVersion") private val osVersion: String = Build.VERSION.SDK_INT.toString(),
    @SerializedName("appVersion") private val appVersion: String = "1.0.10.07191",
    @SerializedName("deviceModel") private val deviceModel: String = Build.MODEL,
    @SerializedName("traceType") private var traceType: String,
    @SerializedName("logTraceId") private var logTraceId: String,
    @SerializedName("webviewEventInfo") private var webviewEventInfo: WebviewEventInfo?,
    @SerializedName("timestamp") private val timestamp: String = System.currentTimeMillis().toString(),
    @SerializedName("networkType") private val networkType: String,
    @SerializedName("webviewUrl") private val webviewUrl: String
)
