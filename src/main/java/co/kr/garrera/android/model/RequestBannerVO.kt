/*
 * Request body for fetching banners. By default it asks for one unshuffled APP_SPLASH banner with
 * no region filter.
 */
package co.kr.garrera.android.model

import com.google.gson.annotations.SerializedName

data class RequestBannerVO (
    @SerializedName("position") private val position: String = "APP_SPLASH",
    @SerializedName("interestRegionCodes") private val interestRegionCodes: List<String> = listOf(),
    @SerializedName("limit") private val limit: Int = 1,
    @SerializedName("shuffle") private val shuffle: Boolean = false
)
