package convert

/** Target size, bit rate and frame rate handed to ConvertSession.convert. */
data class ConvertOptions(val width: Int, val height: Int, val bitrate: Int, val frameRate: Int)
