/*
 * Hides the upload dialog, then suspends 800 ms, so the caller resumes only after that pause.
 */
package co.kr.garrera.android

import app.ui.AppUtils
import kotlinx.coroutines.delay

internal suspend fun closeUploadDialog(activity: MainActivity) {
    AppUtils.showUploadDialog(
        activity = activity,
        show = false,
        viewModel = activity.uploadViewModel,
        cancelCallback = activity::resetUploadState
    )
    delay(800)
}
