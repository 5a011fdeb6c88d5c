package banner

/** Which splash video medium failed: the video itself or its thumbnail. */
enum class ImageType { VIDEO, THUMBNAIL }
