/*
 * Disables the upload button, cancels the activity's timer, logs the cancel click and shows the
 * upload dialog with cancelUpload as its callback, then re-enables the button.
 */
package app.imageselect.work

import app.ui.AppUtils
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import kotlinx.coroutines.delay

class CancelUploadClickHandler(
    private val activity: ImageEditorListActivity
) {

    suspend operator fun invoke() {
        activity.binding.uploadButtonTextView.isEnabled = false
        val timer = activity.timer
        timer?.cancel()
        activity.logEvent("mediaList_uploadProgress_cancel_click")
        AppUtils.showUploadDialog(
            activity,
            false,
            activity.uploadViewModel,
            null,
            activity::cancelUpload
        )
        // The button stays disabled for 800 ms, so taps in that window are ignored.
        delay(800)
        activity.binding.uploadButtonTextView.isEnabled = true
    }
}
