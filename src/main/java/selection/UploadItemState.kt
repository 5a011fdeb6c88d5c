package selection

/** Times and the shop-visit recommendation of a picked photo (nearbyCode 1 = taken near the shop). */
data class UploadItemState(
    val takenTime: Long,
    val modifyTime: Long,
    val recommend: Boolean,
    val nearbyCode: Int,
) {
    val start: Long get() = takenTime
    val end: Long get() = modifyTime
    val checked: Boolean get() = recommend
    val index: Int get() = nearbyCode
}
