package location

/** The user's shop-visit position and time, as the page reported it. */
data class LocationFix(
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Int,
    val timeMillis: Long,
)
