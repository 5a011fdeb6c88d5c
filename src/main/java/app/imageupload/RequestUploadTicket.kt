package app.imageupload

import app.api.UploadApiFactory
import co.kr.garrera.android.imageselect.secretdata.SeFileResponse

/**
 * 업로드 티켓 요청
 */
internal suspend fun requestUploadTicket(isVideo: Boolean, viewModel: ImageSelectViewModel, count: Int): SeFileResponse {
    val api = UploadApiFactory.create()

    // Videos ask for an mp4 ticket, and images ask for a webp ticket under the page's upload path.
    return if (isVideo) {
        api.requestVideoTicket(count, "/review/origin", "video/mp4")
    } else {
        api.requestImageTicket(count, viewModel.uploadPath, "image/webp")
    }
}
