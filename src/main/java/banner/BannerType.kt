package banner

/** How the splash shows its banner. */
enum class BannerType { DEFAULT, IMAGE_BANNER, IMAGE_FULL, VIDEO }
