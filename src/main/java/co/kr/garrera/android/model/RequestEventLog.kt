package co.kr.garrera.android.model

import android.os.Build
import json.JsonName

/**
 * Defaults are evaluated per instance, so timestamp is the construction time in epoch milliseconds
 * and osVersion the SDK level, both as strings.
 */
data class RequestEventLog(
    @JsonName("osType") private val osType: String = "Android",
    @JsonName("osVersion") private val osVersion: String = Build.VERSION.SDK_INT.toString(),
    @JsonName("appVersion") private val appVersion: String = "1.0.10.07191",
    @JsonName("deviceModel") private val deviceModel: String = Build.MODEL,
    @JsonName("traceType") private var traceType: String,
    @JsonName("logTraceId") private var logTraceId: String,
    @JsonName("webviewEventInfo") private var webviewEventInfo: WebviewEventInfo?,
    @JsonName("timestamp") private val timestamp: String = System.currentTimeMillis().toString(),
    @JsonName("networkType") private val networkType: String,
    @JsonName("webviewUrl") private val webviewUrl: String
)
