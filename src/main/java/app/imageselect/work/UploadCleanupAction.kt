/*
 * Cleans up after an upload and closes the activity. It deletes CATCH_-prefixed files from the
 * app's external files dirs, deletes edited videos through the content resolver, releases the
 * video converter and detaches its progress observer. It then sets progress, logs events, shows
 * the dialog and finishes with result code 114, carrying the result JSON and callback name. File
 * failures are printed and do not stop the later steps.
 */
package app.imageselect.work

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LiveData
import app.ui.AppUtils
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import kotlinx.coroutines.delay

class UploadCleanupAction(
    private val activity: ImageEditorListActivity
) {

    suspend operator fun invoke() {
        val uploadVM = activity.uploadViewModel

        // ---- 1) CATCH_ prefix 파일 삭제 ----
        try {
            val extMediaDirs = uploadVM.app.getExternalFilesDirs(null)
            for (dir in extMediaDirs) {
                // listFiles returns null when a directory cannot be listed, and such directories
                // are skipped.
                val files = dir.listFiles() ?: continue
                for (f in files) {
                    try {
                        // The try around each file lets one failed delete leave the rest of the
                        // loop running.
                        if (f.name.startsWith("CATCH_")) f.delete()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // ---- 2) 업로드한 비디오들을 로컬에서 제거 ----
        try {
            // Only the videos the editor made are deleted through the content resolver; originals
            // and images are left in place.
            val uploadedVideos = uploadVM.selectedFiles
                .filter { it.edited && it.isVideo }

            for (item in uploadedVideos) {
                uploadVM.app
                    .contentResolver
                    .delete(Uri.parse(item.uri), null, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // ---- 3) 변환기 정리 ----
        activity.videoConverter?.let { convertController ->
            convertController.release()
            // The observer is removed from the converter's progress source and its field cleared
            // before the converter itself is dropped, so the LiveData stops holding a reference to
            // it.
            activity.videoConverter?.let { convertController ->
                (convertController.progressObserver as UploadStateObserver?)?.let { observer ->
                    (convertController.progressSource as LiveData<*>)
                        .removeObserver(observer)
                    convertController.progressObserver = null
                }
            }
            activity.videoConverter = null
        }

        // ---- 4) UI 관련 마무리 / 결과 인텐트 구성 ----
        val uploadError = uploadVM.uploadErrorType
        // Progress is forced to 100 only when no upload error type was recorded.
        if (uploadError.isEmpty()) {
            AppUtils.updateUploadProgress(activity, 100)
        }

        // The half-second pause lets the progress update show before the dialog and the finish.
        delay(500)

        val timer = activity.timer
        timer?.cancel()
        activity.logEvent("mediaList_uploadProgress_view")
        val lastError = uploadVM.lastError.value
        if (lastError.isNotEmpty()) {
            activity.logEvent("reviewWrite_upload_fail")
            activity.logEvent("reviewWrite_videoResolution_fail")
        }

        AppUtils.showUploadDialog(
            activity,
            false,
            uploadVM,
            null,
            activity::cancelUpload
        )

        // A null result JSON is sent as an empty string, so the extra is always present.
        val resultJson = uploadVM.buildUploadResultJson() ?: ""

        val intentResult = Intent().apply {
            putExtra("uploadResult", resultJson)
            putExtra("callbackFunction", uploadVM.callbackFunction)
        }

        // setResult has to come before finish() for the caller to receive these extras under code 114.
        activity.setResult(114, intentResult)
        activity.finish()
    }
}
