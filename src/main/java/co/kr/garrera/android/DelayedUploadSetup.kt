package co.kr.garrera.android

import app.ui.AppUtils
import kotlinx.coroutines.delay

private suspend fun DelayedUploadSetup(activity: MainActivity) {
    AppUtils.showUploadDialog(
        context = activity,
        hasSubmitBtn = false,
        viewModel = activity.uploadViewModel,
        loadingMessage = null,
        addListener = activity::addCancelButtonListener
    )
    delay(800)
}
