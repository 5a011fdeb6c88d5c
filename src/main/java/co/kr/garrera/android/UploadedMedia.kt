/*
 * Describes one media item by URI; the other fields default to empty or zero.
 */
package co.kr.garrera.android

class UploadedMedia(
    val contentUri: String,
    val contentUuid: String = "",
    val startTime: Long = 0L,
    val duration: Long = 0L,
)
