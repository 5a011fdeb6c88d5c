package convert

/** Share of the clip written so far, 0..100. */
data class UploadProgress(val percent: Int)
