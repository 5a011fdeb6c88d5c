package app.imageselect.work

import androidx.lifecycle.lifecycleScope
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 기능: 작업 완료를 기다린 뒤 미리보기 표시를 시작합니다.
 * 작업이 이미 끝난 경우에는 결과만 기다리고 미리보기 표시는 하지 않습니다.
 */
internal suspend fun PreviewLauncher(deferred: Deferred<*>, activity: ImageEditorListActivity) {
    // A job that has already finished or been cancelled only has its result or failure rethrown,
    // and no preview is launched.
    if (!deferred.isActive) {
        deferred.await()
        return
    }

    try {
        deferred.await()
    } finally {
        // This is launched separately, so the fade-in runs on Main even when the await threw.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            PreviewFadeIn(activity)
        }
    }
}
