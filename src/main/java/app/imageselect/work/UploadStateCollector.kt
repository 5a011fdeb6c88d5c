package app.imageselect.work

import androidx.lifecycle.whenStarted
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity

/**
 * 기능: 화면이 STARTED 상태인 동안 업로드 상태 수집 블록을 실행합니다.
 */
internal suspend fun UploadStateCollector(
    activity: ImageEditorListActivity,
    stateRef: kotlin.jvm.internal.u_2,
    itemRef: kotlin.jvm.internal.t_2,
    listRef: kotlin.jvm.internal.t_2
) {
    // The block pauses whenever the activity drops below STARTED and is cancelled once the
    // activity is destroyed.
    activity.lifecycle.whenStarted {
        UploadStateObserver(activity, 1)
    }
}
