package app.imageselect.work

import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import kotlinx.coroutines.delay
import app.ui.AppUtils

/**
 * 기능: 진행도를 100으로 표시한 뒤 메시지로 업로드 상태를 확인하고 상태 표시를 갱신합니다.
 */
suspend fun ProgressUpdater(activity: ImageEditorListActivity, message: String) {
    AppUtils.updateUploadProgress(activity, 100)
    // The bar stays at 100 for 100 ms before the status view is updated.
    delay(100L)
    activity.uploadViewModel.isCurrentUuid(message)

    AppUtils.showUploadStatus(activity, false, activity.uploadViewModel)
}
