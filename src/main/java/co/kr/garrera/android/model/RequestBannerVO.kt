package co.kr.garrera.android.model

import json.JsonName

/**
 * Defaults request one unshuffled banner for the APP_SPLASH position.
 */
data class RequestBannerVO (
    @JsonName("position") private val position: String = "APP_SPLASH",
    @JsonName("interestRegionCodes") private val interestRegionCodes: List<String> = listOf(),
    @JsonName("limit") private val limit: Int = 1,
    @JsonName("shuffle") private val shuffle: Boolean = false
)
