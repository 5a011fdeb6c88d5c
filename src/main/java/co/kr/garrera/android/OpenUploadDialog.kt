/*
 * Shows the upload dialog, giving resetUploadState as its cancel callback.
 */
package co.kr.garrera.android

import app.ui.AppUtils

internal fun openUploadDialog(activity: MainActivity) {
    AppUtils.showUploadDialog(
        activity = activity,
        show = true,
        viewModel = activity.uploadViewModel,
        cancelCallback = activity::resetUploadState
    )
}
