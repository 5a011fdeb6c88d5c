/*
 * Starts the image upload and the video upload as two async jobs in the caller's scope and
 * suspends until both finish, so the two lists upload in parallel while each list still goes one
 * item at a time.
 */
package app.imageupload

import app.imageselect.model.PickedMedia
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * 이미지, 동영상 동시 업로드
 */
internal suspend fun runUploadsConcurrently(
    scope: CoroutineScope,
    viewModel: ImageSelectViewModel,
    key: String,
    images: ArrayList<PickedMedia>,
    videos: ArrayList<PickedMedia>
) {
    listOf(
            scope.async { uploadSelectedFiles(images, viewModel, false, key) },
            scope.async { uploadSelectedFiles(videos, viewModel, true, key) }
    ).awaitAll()
}
