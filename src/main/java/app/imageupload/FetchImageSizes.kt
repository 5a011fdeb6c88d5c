/*
 * Reads each selected video's width and height through MediaUtils into its resolution and flags it
 * vertical when height is at least width, so square clips count as vertical too; images are left
 * untouched and the view model's own list is returned.
 */
package app.imageupload

import android.net.Uri
import app.media.MediaUtils
import app.imageselect.model.PickedMedia

/**
 * 동영상 정보 읽기
 */
internal fun fetchImageSizes(viewModel: ImageSelectViewModel): List<PickedMedia> {
    val files = viewModel.selectedFiles
    // 동영상 해상도및 해상도에 의한 세로, 가로 판별
    files.forEach {
        if (it.isVideo) {
            val videoInfo = MediaUtils.readVideoInfo(viewModel.app.baseContext, Uri.parse(it.path))
            it.resolution = Pair(videoInfo.width, videoInfo.height)
            it.isVerticalVideo = videoInfo.height >= videoInfo.width
        }
    }

    return files
}
