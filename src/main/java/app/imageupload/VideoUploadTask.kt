/*
 * Uploads one video by wrapping its content URI in a progress-reporting request body typed
 * video/mp4. That body and the file path go to the upload client's video call, whose TrackMessage
 * is returned. Each progress percentage is posted to UploadProgressManager.line.
 */
package app.imageupload

import android.net.Uri
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * Video upload transfer task.
 * Builds the progress-reporting request body and performs the upload call.
 */
internal class VideoUploadTask(
    private val filePath: String?,
    private val uri: Uri?,
    private val session: ImageSelectViewModel,
    private val fileSize: Long
) {
    internal suspend operator fun invoke(): TrackMessage {
        val client = createUploadClient()

        val path = filePath!!
        val mediaUri = uri!!
        // サイズが不明(0以下)の場合は -1 を渡す
        val contentLength = if (fileSize <= 0) null else fileSize
        val progressRequestBody = ProgressRequestBody(
            "video/mp4".toMediaTypeOrNull(),
            contentLength ?: -1,
            session.application.contentResolver,
            mediaUri,
            ProgressListener { percentage ->
                com.bus_navi.service.UploadProgressManager.line.postValue(percentage)
            }
        )

        return client.video(path, progressRequestBody)
    }
}
