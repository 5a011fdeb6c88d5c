package co.kr.garrera.android.imageselect.secretdata

import serialization.JsonName

/**
 * Every field is nullable, including individual itemSpecs entries; null-check each before use.
 */
data class Data(
    @JsonName("count")
    val count: Int?,
    @JsonName("itemSpecs")
    val itemSpecs: List<ItemSpec?>?,
    @JsonName("validUntil")
    val validUntil: Long?
)
