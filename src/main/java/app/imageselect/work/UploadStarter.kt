package app.imageselect.work

import androidx.lifecycle.viewModelScope
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 기능: 이전 작업이 끝나기를 기다린 뒤 업로드를 시작합니다.
 */
internal suspend fun UploadStarter(job: Job, activity: ImageEditorListActivity) {
    // join waits for the earlier job even if it failed or was cancelled.
    job.join()

    if (activity.uploadViewModel.isCurrentUuid("")) return

    val viewModel = activity.uploadViewModel
    // One new id is used for every file in this upload.
    val newUploadId = UUID.randomUUID().toString()

    try {
        // 이미지와 동영상 분리
        val images = viewModel.selectedFiles.filter { !it.isVideo }
        val videos = viewModel.selectedFiles.filter { it.isVideo }

        // 남은 개수 설정 (업로드 대상 개수)
        val totalCount = images.size + videos.size
        // For example, 3 images and 2 videos give 5.
        viewModel._remainingCount.value = totalCount

        // The upload runs in viewModelScope on IO, so it continues after this call returns;
        // uploadJob keeps a reference to it.
        viewModel.uploadJob = viewModel.viewModelScope.launch(Dispatchers.IO) {
            viewModel.uploadFiles(newUploadId, images, videos)
        }
    } catch (e: Exception) {
        // This catch only covers setup and launch; failures inside uploadFiles happen in the
        // launched coroutine.
        val uploadedCount = viewModel.getUploadedCount()
        viewModel.handleError(e, "(UPLOAD_API)", false, uploadedCount)
    }
}
