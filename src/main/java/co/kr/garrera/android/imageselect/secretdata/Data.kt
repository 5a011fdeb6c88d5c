/*
 * Gson target for a response's data block; every field, and each list element, may be null.
 */
package co.kr.garrera.android.imageselect.secretdata

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("count")
    val count: Int?,
    @SerializedName("itemSpecs")
    val itemSpecs: List<ItemSpec?>?,
    @SerializedName("validUntil")
    val validUntil: Long?
)
