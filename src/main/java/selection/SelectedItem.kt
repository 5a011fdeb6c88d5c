package selection

/** One picked file as mediaSelectionLoader checks it; photos carry zeros. */
data class SelectedItem(
    val uri: String,
    val mimeType: String?,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val highResolution: Boolean,
    val corrupted: Boolean,
) {
    val isVideo: Boolean get() = mimeType?.startsWith("video") == true
    val path: String get() = uri
    fun isImage(): Boolean = !isVideo
}
