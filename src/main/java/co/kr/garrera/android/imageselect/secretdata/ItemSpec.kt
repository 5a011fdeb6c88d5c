package co.kr.garrera.android.imageselect.secretdata

import serialization.JsonName

/**
 * Any URL or the id may be null; check each one before using it.
 */
data class ItemSpec(
    @JsonName("servingUrl")
    val servingUrl: String?,
    @JsonName("uploadUrl")
    val uploadUrl: String?,
    @JsonName("dynamicThumbnailUrl")
    val dynamicThumbnailUrl: String?,
    @JsonName("staticThumbnailUrl")
    val staticThumbnailUrl: String?,
    @JsonName("id")
    val id: String?
)
