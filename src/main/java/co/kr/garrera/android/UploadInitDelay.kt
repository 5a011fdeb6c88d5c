package co.kr.garrera.android

import app.ui.AppUtils
import kotlinx.coroutines.delay

private suspend fun UploadInitDelay(activity: MainActivity) {
    if(activity.uploadViewModel.uploadErrorType.isEmpty()){
        AppUtils.updateUploadProgress(activity, 100)
    }

    delay(500)
    val vm = activity.uploadViewModel
    val uploadSuccessJson = vm.buildUploadResultJson()
    activity.callJsFunction2(vm.uploadPath, uploadSuccessJson)

    AppUtils.showUploadDialog(
        context = activity,
        hasSubmitBtn = false,
        viewModel = activity.uploadViewModel,
        loadingMessage = null,
        addListener = activity::addCancelButtonListener
    )
}
