package convert

import java.io.File

/** A picked video copied into the app's cache: [file] and its length in ms. */
data class ConvertResult(
    val isSuccess: Boolean = false,
    val file: File? = null,
    val duration: Long = 0L,
)
