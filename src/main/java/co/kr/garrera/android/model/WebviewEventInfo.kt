package co.kr.garrera.android.model

import json.JsonName
import java.util.HashMap

/**
 * webviewParams holds flat string-to-string pairs only, no nested values.
 */
data class WebviewEventInfo (
    @JsonName("logTraceId") private var logTraceId : String,
    @JsonName("webviewParams") private var webviewParams : HashMap<String, String>,
    @JsonName("webEventType") private var webEventType : String,
)
