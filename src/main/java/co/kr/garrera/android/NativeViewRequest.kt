package co.kr.garrera.android

/** The "shareToInstagram" request: the page area to capture (CSS px), "story" or an image share, and the callback. */
class NativeViewRequest(
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double,
    val type: String?,
    val callbackFunction: String?,
)
