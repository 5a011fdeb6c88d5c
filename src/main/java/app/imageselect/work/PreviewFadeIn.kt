package app.imageselect.work

import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import androidx.core.view.isVisible
import kotlinx.coroutines.delay

/**
 * 기능: 잠시 기다린 후 미리보기 비디오 뷰를 표시합니다.
 */
internal suspend fun PreviewFadeIn(activity: ImageEditorListActivity) {
    // The view is shown only after a 200 ms wait, then made fully opaque.
    delay(200L)
    activity.binding.previewVideoView.isVisible = true
    activity.binding.previewVideoView.alpha = 1f
}
