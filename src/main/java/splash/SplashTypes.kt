package splash

/* The splash code's names for the banner types (one set of classes in package banner). */
typealias BannerItem = banner.BannerItem
typealias BannerType = banner.BannerType
typealias ImageType = banner.ImageType
typealias FailureSource = banner.ImageType

/** What the splash shows after its video failed. */
enum class FallbackTarget { KEY_VISUAL, THUMBNAIL, DEFAULT }

/** The fallback and how long it stays before the splash may close. */
data class FallbackPlan(val target: FallbackTarget, val delayMillis: Long)

/** A laid-out image size in pixels. */
data class ImageSize(val width: Int, val height: Int)
