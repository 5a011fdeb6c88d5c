/*
 * Holds the identifiers, URLs, video flag, duration, resolutions and timestamps of one file result
 * in a mutable data class.
 */
package co.kr.garrera.android.imageselect.data

/**
 * Only the first four parameters lack defaults, so every caller must pass them.
 */
data class ResultFileData(
    var fileID: String?,
    var servingUrl: String?,
    var dynamicThumbnailUrl: String?,
    var staticThumbnailUrl: String?,
    var isVideoType : Boolean? = false,
    var duration: Long? = 0L,
    var fileResolution: Pair<Int, Int> = Pair(0, 0),
    var originVideoResolution: Pair<Int, Int> = Pair(0, 0),
    var recommend : Boolean = false,
    var imageTakenTimestamp : Long =0L,
    var imageModifiedTimestamp : Long = 0L,
    var contentUri : String ?= "",
    var contentUuid : String ?= "",
    var startTime : Long = 0L
)
