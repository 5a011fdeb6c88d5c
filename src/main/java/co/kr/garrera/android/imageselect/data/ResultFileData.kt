package co.kr.garrera.android.imageselect.data

/**
 * Only the first four fields must be passed; the rest default to false, zero, (0, 0) or empty
 * strings.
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
) {
    /** The names the upload code builds it with (UploadSelectedFiles), in field order. */
    constructor(
        FileUUID: String?, origin: String?, seek: String?, originSeek: String?, isVideo: Boolean, videoTime: Long,
        videoSize: Pair<Int, Int>, videoThumbnail: Pair<Int, Int> = Pair(0, 0), videoOrientation: Boolean = false,
        dateAdded: Long = 0L, dateModified: Long = 0L, pathText: String?, bucket: String?, fileSize: Long = 0L
    ) : this(
        fileID = FileUUID, servingUrl = origin, dynamicThumbnailUrl = seek, staticThumbnailUrl = originSeek,
        isVideoType = isVideo, duration = videoTime, fileResolution = videoSize, originVideoResolution = videoThumbnail,
        recommend = videoOrientation, imageTakenTimestamp = dateAdded, imageModifiedTimestamp = dateModified,
        contentUri = pathText, contentUuid = bucket, startTime = fileSize
    )
}
