/*
 * Shows the upload dialog with its second argument set to true, passing the activity's upload view
 * model and cancelUpload.
 */
package app.imageselect.work

import app.ui.AppUtils
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity

class ShowCancelButtonAction(
    private val activity: ImageEditorListActivity
) {
    operator fun invoke() {
        AppUtils.showUploadDialog(
            activity,
            true,
            activity.uploadViewModel,
            null,
            activity::cancelUpload
        )
    }
}
