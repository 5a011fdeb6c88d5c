package co.kr.garrera.android

/**
 * Holds the picker size, count limit and JavaScript callback name as given.
 */
class ImagePickerParams(
    private val webAppInterface: WebAppInterface,
    val imageSize: Int,
    val maxCount: Int,
    val callbackFunction: String
)
