/*
 * Gson target describing one item by id with its serving, upload and thumbnail URL strings; every
 * field is nullable, so missing keys become null.
 */
package co.kr.garrera.android.imageselect.secretdata

import com.google.gson.annotations.SerializedName

data class ItemSpec(
    @SerializedName("servingUrl")
    val servingUrl: String?,
    @SerializedName("uploadUrl")
    val uploadUrl: String?,
    @SerializedName("dynamicThumbnailUrl")
    val dynamicThumbnailUrl: String?,
    @SerializedName("staticThumbnailUrl")
    val staticThumbnailUrl: String?,
    @SerializedName("id")
    val id: String?
)
