/*
 * Wraps the banner list Gson reads from a response, with its result code and two message strings,
 * all nullable.
 */
package co.kr.garrera.android.imageselect.data

import com.google.gson.annotations.SerializedName

data class BannerResponse(
    @SerializedName("data")
    val data: List<BannerData>?,
    @SerializedName("displayMessage")
    val displayMessage: String?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("resultCode")
    val resultCode: String?
)
