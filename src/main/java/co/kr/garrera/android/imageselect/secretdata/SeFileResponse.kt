/*
 * Top-level Gson response: a resultCode, two message strings and a nullable Data payload holding
 * the item specs.
 */
package co.kr.garrera.android.imageselect.secretdata

import com.google.gson.annotations.SerializedName

data class SeFileResponse(
    @SerializedName("data")
    val `data`: Data?,
    @SerializedName("displayMessage")
    val displayMessage: String?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("resultCode")
    val resultCode: String?
)
