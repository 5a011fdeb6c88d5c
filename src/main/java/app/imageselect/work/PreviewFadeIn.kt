package app.imageselect.work

import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import kotlinx.coroutines.delay

/**
 * 기능: 잠시 기다린 후 미리보기 비디오 뷰를 표시합니다.
 */
internal suspend fun PreviewFadeIn(activity: ImageEditorListActivity) {
    // The view is shown only after a 200 ms wait, then made fully opaque.
    delay(200L)
    com.bumptech.glide.c_2.i0(activity.binding.previewVideoView, true)
    activity.binding.previewVideoView.alpha = 1f
}
