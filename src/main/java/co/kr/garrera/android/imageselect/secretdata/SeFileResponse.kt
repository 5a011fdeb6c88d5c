package co.kr.garrera.android.imageselect.secretdata

import serialization.JsonName

/**
 * All fields are nullable; check resultCode and data before reading them.
 */
data class SeFileResponse(
    @JsonName("data")
    val `data`: Data?,
    @JsonName("displayMessage")
    val displayMessage: String?,
    @JsonName("message")
    val message: String?,
    @JsonName("resultCode")
    val resultCode: String?
)
