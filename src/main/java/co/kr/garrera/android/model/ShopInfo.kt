/*
 * Shop status and log endpoint, defaulting to false and an empty URL.
 */
package co.kr.garrera.android.model

import com.google.gson.annotations.SerializedName

data class ShopInfo (
    @SerializedName("status") var status: Boolean = false,
    @SerializedName("logApiUrl") var logApiUrl: String = "",
)
