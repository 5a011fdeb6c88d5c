/*
 * Ends an upload: it shows 100% only when no error type was recorded, waits 500 ms, and sends the
 * result JSON to the page's callback. Then it hides the dialog.
 */
package co.kr.garrera.android

import app.ui.AppUtils
import kotlinx.coroutines.delay

internal suspend fun finishUpload(activity: MainActivity) {
    if(activity.uploadViewModel.uploadErrorType.isEmpty()){
        AppUtils.updateUploadProgress(activity, 100)
    }

    delay(500)
    val vm = activity.uploadViewModel
    val uploadSuccessJson = vm.buildUploadResultJson()
    activity.callJsFunction(vm.callbackFunction, uploadSuccessJson)

    AppUtils.showUploadDialog(
        activity = activity,
        show = false,
        viewModel = activity.uploadViewModel,
        cancelCallback = activity::resetUploadState
    )
}
