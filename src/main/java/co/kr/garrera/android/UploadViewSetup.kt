package co.kr.garrera.android

import app.ui.AppUtils

private fun UploadViewSetup(activity: MainActivity) {
    AppUtils.showUploadDialog(
        context = activity,
        hasSubmitBtn = true,
        viewModel = activity.uploadViewModel,
        loadingMessage = null,
        addListener = activity::addCancelButtonListener
    )
}
