package app.imageselect.work

import android.view.View
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import kotlinx.coroutines.Deferred

/**
 * 기능: 사전 처리 작업이 끝나면(실패 시에도) 로딩을 숨기고 편집 상태를 원본으로 되돌린 뒤 목록을 갱신합니다.
 */
internal suspend fun ImageListRefresher(deferred: Deferred<*>, activity: ImageEditorListActivity) {
    // The finally block runs even if the await throws or is cancelled, so the loading indicator is
    // always hidden.
    try {
        deferred.await()
    } finally {
        activity.showLoading(false)
        activity.binding.contentLayout.visibility = View.VISIBLE

        // 편집된 값을 원본 값으로 초기화
        for (item in activity.uploadViewModel.selectedFiles) {
            // Edits are reset before the list is submitted, so the list shows the original files.
            item.editedPath = item.originalPath
            item.editedSize = item.size
        }

        activity.setupThumbnailList(activity, activity.uploadViewModel.selectedFiles)
        activity.updateSelectedCount()
    }
}
