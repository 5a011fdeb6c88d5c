/*
 * Observes two streams, picked by caseId: convert outcomes for case 0 and upload status for any
 * other case. A converted file that arrives while uploading is matched to its item in
 * selectedFiles, which gets the file path and frame size. The completed counter is then lowered,
 * progress is reported and the item at uploadIndex is selected. Each status change launches its
 * action in a new main-thread coroutine.
 */
package app.imageselect.work

import androidx.lifecycle.Observer
import convert.ConvertOutcome
import app.imageupload.UploadStatus
import app.media.MediaUtils
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** State observers for the upload + convert view models. */
class UploadStateObserver(
    val activity: ImageEditorListActivity,
    val caseId: Int
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (caseId) {            
            0 -> {
                (value as ConvertOutcome?) ?: return

                // Outcomes that arrive with no converter present are ignored.
                if (activity.videoConverter == null) return

                if (value.file != null && activity.uploadViewModel.status.value == UploadStatus.UPLOADING) {
                    // The finished file is matched to its item by comparing uri with
                    // convertingUri.
                    val fileIndex = activity.uploadViewModel.selectedFiles.indexOfFirst { it.uri == activity.uploadViewModel.convertingUri }
                    // If no item matches convertingUri, the batch is reported as failed and no
                    // further steps run.
                    if (fileIndex == -1) {
                        activity.uploadViewModel.reportError("Temporary Video file creation failed")
                        return
                    }

                    activity.uploadViewModel.selectedFiles[fileIndex].let {
                        it.filePath = value.file!!.path

                        // The converter is cancelled once its output path has been recorded.
                        activity.videoConverter?.cancel()

                        activity.uploadViewModel.selectedFiles[fileIndex].let { selectedMediaItem ->
                            selectedMediaItem.frameSize = Pair(
                                MediaUtils.readFrameSize(value.file!!, true),
                                MediaUtils.readFrameSize(value.file!!, false)
                            )
                        }

                        // The counter counts down remaining files. With 4 fileItems it goes from 4
                        // to 3, giving (4 - 3) * 100 / 4 = 25 percent, and the last file gives
                        // 100. Integer division drops any remainder.
                        activity.uploadViewModel._completedCount.value = activity.uploadViewModel._completedCount.value - 1
                        val percentage = (activity.uploadViewModel.fileItems.value.size - activity.uploadViewModel._completedCount.value) * 100 / activity.uploadViewModel.fileItems.value.size
                        activity.uploadViewModel.updateProgress(false, percentage)
                        activity.selectItem(activity.uploadViewModel.uploadIndex)
                    }
                } else {
                    try {
                        // Outside that path, only outcomes that carry an error are handled: the
                        // converter is cancelled and the message is reported. All other outcomes
                        // are ignored.
                        if (value.error != null) {
                            activity.videoConverter?.cancel()
                            activity.uploadViewModel.reportError(value.error?.message ?: "")
                        }
                    } catch (e: Exception) {
                        activity.uploadViewModel.reportError(e.message ?: "")
                    }
                }
            }

            else -> {
                // The value must be an UploadStatus, or the cast throws.
                when(value as UploadStatus) {
                    UploadStatus.UPLOADING -> {
                        // The start time is recorded before the progress dialog is shown.
                        activity.uploadViewModel.uploadTime.value = System.currentTimeMillis()
                        CoroutineScope(Dispatchers.Main).launch { ShowCancelButtonAction(activity)() }
                    }
                    // A failed batch ends like a completed one: its result JSON carries the error.
                    UploadStatus.COMPLETE, UploadStatus.FAIL -> CoroutineScope(Dispatchers.Main).launch { UploadCleanupAction(activity)() }
                    UploadStatus.CANCEL -> CoroutineScope(Dispatchers.Main).launch { CancelUploadClickHandler(activity)() }
                    // IDLE starts no action.
                    UploadStatus.IDLE -> {}
                }
            }
        }
    }
}
