/*
 * Holds image picker size and count limits and a callback function name string.
 */
package co.kr.garrera.android

class ImagePickerParams(
    @Transient private val webAppInterface: WebBridge,
    val imageSize: Int,
    val maxCount: Int,
    val callbackFunction: String
)
