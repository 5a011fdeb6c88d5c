package app.imageupload

import app.api.UploadApiFactory
import co.kr.garrera.android.imageselect.secretdata.SeFileResponse

/**
 * 업로드 티켓 요청
 */
internal suspend fun requestUploadTicket(isVideo: Boolean, viewModel: ImageSelectViewModel): SeFileResponse {
    val api = UploadApiFactory.create()

    // Videos ask for an mp4 ticket, and images ask for a webp ticket with the mode and tag.
    return if (isVideo) {
        api.uploadVideo(viewModel.retryCount, "/review/origin", "video/mp4")
    } else {
        api.uploadImage(viewModel.uploadMode, viewModel.uploadTag, "image/webp")
    }
}
