package app.imageselect.work

import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import app.imageselect.model.PickedMedia
import androidx.core.view.updateLayoutParams

/**
 * 기능: 선택된 아이템의 크기에 맞춰 미리보기 비디오 뷰의 크기와 배율을 조정합니다.
 */
internal suspend fun PreviewSizeAdjuster(item: PickedMedia, activity: ImageEditorListActivity) {
    val contentWidth = item.size.first
    val contentHeight = item.size.second

    // 배율 초기화
    with(activity.binding) { 
        // Scale is reset first, so the portrait branch starts from 1 and landscape content keeps
        // no earlier scale.
        if (previewVideoView.scaleX != 1f) {
            previewVideoView.scaleX = 1f
            previewVideoView.scaleY = 1f
        }
    }

    val containerWidth = activity.binding.previewLayout.width

    // Square content, with equal sides, takes the landscape branch.
    if (contentHeight > contentWidth) {
        // 세로형 콘텐츠
        with(activity.binding.previewVideoView) {
            updateLayoutParams {
                width = contentWidth
                height = contentHeight
            }
        }
        // 콘텐츠가 컨테이너보다 좁으면 컨테이너 너비에 맞게 확대
        if (containerWidth > contentWidth) {
            // For example, a container 1080 wide and content 540 wide give a scale of 2.0.
            val scale = containerWidth.toFloat() / contentWidth
            with(activity.binding) {
                if (previewVideoView.scaleX != scale) {
                    previewVideoView.scaleX = scale
                    previewVideoView.scaleY = scale
                }
            }
        }
    } else {
        val contentHeightF = contentHeight.toFloat()
        // ratio is width over height, so the height set below keeps the aspect ratio at the
        // container's width; 1920x1080 in a 1080 wide container gives 607.
        val ratio = contentWidth / contentHeightF

        with(activity.binding.previewVideoView) {
            updateLayoutParams {
                width = containerWidth
                height = (containerWidth / ratio).toInt()
            }
        }
    }
}
