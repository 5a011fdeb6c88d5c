package app.imageselect.model

import java.io.Serializable

/**
 * One picked photo or video on its way through the editor list, the trim editor and the upload
 * (passed to ImageEditorListActivity as the "uploadFileInfo" extra). The constructor takes the
 * values in the order handleSelection gives them. The other names the screens use for a field are
 * declared below it.
 */
data class PickedMedia(
    var uuid: String = "",
    /** Current content URI; the trim editor's saved clip replaces it. */
    var uri: String = "",
    /** Photos are shown centre-cropped in the preview. */
    var cropPreview: Boolean = false,
    var recommend: Boolean = false,
    var nearbyCode: Int = 0,
    var isImage: Boolean = true,
    /** Video length in ms, 0 for photos. */
    var duration: Long = 0L,
    /** The file was made by the trim editor (a MediaStore row of this app). */
    var edited: Boolean = false,
    var isVertical: Boolean = false,
    /** Width and height of the source. */
    var resolution: Pair<Int, Int> = Pair(0, 0),
    /** Width and height of the converted file. */
    var convertedSize: Pair<Int, Int> = Pair(0, 0),
    /** File that is uploaded: the converted video, or the photo itself. */
    var convertedPath: String = "",
    var trimStart: Long = 0L,
    var trimEnd: Long = 0L,
    var uploadUrl: String = "",
    var takenTime: Long = 0L,
    var modifiedTime: Long = 0L,
    /** Highlighted in the thumbnail strip and shown in the preview. */
    var selected: Boolean = false,
    var isServerImage: Boolean = false,
) : Serializable {
    val isVideo: Boolean get() = !isImage
    val isVideoType: Boolean get() = isVideo
    val isEditable: Boolean get() = isVideo
    val isTooLong: Boolean get() = isVideo && duration >= 61_000L
    fun isLongDuration(): Boolean = isTooLong
    fun isHighlighted(): Boolean = isTooLong

    var id: String by ::uuid
    var contentUuid: String by ::uuid
    var videoPath: String by ::uri
    var contentUri: String by ::uri
    var path: String by ::uri
    var originalPath: String by ::uri
    var editedPath: String by ::uri
    var editedUri: String by ::uri
    var durationMs: Long by ::duration
    @set:JvmName("setIsSelected")
    var isSelected: Boolean by ::selected
    var isChecked: Boolean by ::selected
    var isTemporary: Boolean by ::edited
    var isLocal: Boolean by ::edited
    var timeFromMs: Long by ::trimStart
    var startPosition: Long by ::trimStart
    var timeToMs: Long by ::trimEnd
    var endPosition: Long by ::trimEnd
    var size: Pair<Int, Int> by ::resolution
    var editedSize: Pair<Int, Int> by ::resolution
    var isVerticalVideo: Boolean by ::isVertical
    var filePath: String by ::convertedPath
    var originVideo: String by ::convertedPath
    var encodedPath: String by ::convertedPath
    var frameSize: Pair<Int, Int> by ::convertedSize
    var uploadedUrl: String by ::uploadUrl
    var dateAdded: Long by ::takenTime
    var dateModified: Long by ::modifiedTime

    companion object {
        fun copyOf(item: PickedMedia): PickedMedia = item.copy()
    }
}
