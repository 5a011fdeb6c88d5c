/*
 * Carries one banner entry as Gson reads it from JSON. Each property is tied to its key by
 * @SerializedName, so renaming a Kotlin property leaves the JSON mapping unchanged. Every field is
 * nullable, so callers must handle any key the response leaves out.
 */
package co.kr.garrera.android.imageselect.data

import com.google.gson.annotations.SerializedName

/**
 * Only four properties declare a null default, so Kotlin code that builds this directly must still
 * pass all the others. The three date fields are plain Long numbers whose unit is not fixed here.
 */
data class BannerData(
    @SerializedName("bannerSeq")
    val bannerSeq: Int?,
    @SerializedName("backgroundColor")
    val backgroundColor: String? = null,
    // 등록날짜
    @SerializedName("createdAt")
    val createdAt: Long?,
    @SerializedName("displayRegionCodes")
    val displayRegionCodes: List<String>?,
    @SerializedName("endDate")
    val endDate: Long?,
    @SerializedName("imageUrl")
    val imageUrl: String?,
    @SerializedName("frontImageUrl")
    val frontImageUrl: String?,
    @SerializedName("logoImageUrl")
    val logoImageUrl: String? = null,
    @SerializedName("keyVisualUrl")
    val keyVisualUrl: String?,
    @SerializedName("linkUrl")
    val linkUrl: String?,
    @SerializedName("mediaType")
    val mediaType: String?,
    @SerializedName("ordering")
    val ordering: Int?,
    @SerializedName("position")
    val position: String?,
    @SerializedName("playDuration")
    val playDuration: Double? = null,
    @SerializedName("startDate")
    val startDate: Long?,
    @SerializedName("thumbnailUrl")
    val thumbnailUrl: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("useInlink")
    val useInlink: Boolean?,
    @SerializedName("videoTopMasking")
    val videoTopMasking: Boolean?,
    // 광고 여부
    @SerializedName("isAdvertisement")
    val isAdvertisement: Boolean? = null,
    // 비디오 url
    @SerializedName("videoUrl")
    val videoUrl: String?
)
