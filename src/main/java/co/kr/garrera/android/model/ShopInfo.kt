package co.kr.garrera.android.model

import json.JsonName

/**
 * Mutable fields with defaults allow building an instance first and filling it later.
 */
data class ShopInfo (
    @JsonName("status") var status: Boolean = false,
    @JsonName("logApiUrl") var logApiUrl: String = "",
)
