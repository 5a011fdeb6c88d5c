package banner

/** The splash campaign banner, resolved from the banner API's first entry (ViewStateObserver). */
class BannerItem(
    @JvmField val bannerSeq: String,
    @JvmField val title: String,
    @JvmField val type: BannerType,
    @JvmField val isAd: Boolean,
    @JvmField val videoTopMasking: Boolean,
    @JvmField val bgColor: String,
    @JvmField val imageUrl: String,
    @JvmField val frontImageUrl: String,
    @JvmField val logoImageUrl: String,
    @JvmField val thumbnailUrl: String,
    @JvmField val keyVisualUrl: String,
    @JvmField val mediaUrl: String,
    @JvmField val playDuration: Double?,
) {
    /** The impression log's object name: the banner's sequence number. */
    @JvmField
    val objectName: String = bannerSeq

    /** Advertisements show the branding logo. */
    val showBranding: Boolean get() = isAd

    /** The video's top gradient is drawn when the banner asks for top masking. */
    val drawsTopGradient: Boolean get() = videoTopMasking
}
