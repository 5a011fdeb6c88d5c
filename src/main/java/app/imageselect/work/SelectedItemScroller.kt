/*
 * Updates the preview for the given item, or for the first file marked selected when none is
 * given, then waits briefly and scrolls the list to the first selected file; exceptions are caught
 * and not rethrown.
 */
package app.imageselect.work

import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import app.imageselect.model.PickedMedia
import kotlinx.coroutines.delay

/**
 * 기능: 선택된 아이템의 미리보기를 갱신하고 목록에서 해당 위치로 스크롤합니다.
 */
internal suspend fun SelectedItemScroller(item: PickedMedia?, activity: ImageEditorListActivity) {
    try {
        // 전달된 아이템이 없으면 선택된 아이템 사용
        val selected = item ?: activity.uploadViewModel.selectedFiles.firstOrNull { it.selected }

        if (selected == null) return

        activity.updatePreview(selected)

        // The scroll target is the first file marked selected, which can differ from a passed
        // item; if none is marked, -1 skips the scroll.
        val selectedIndex = activity.uploadViewModel.selectedFiles.indexOfFirst { it.selected }
        if (selectedIndex == -1) return

        delay(300L)

        activity.binding.recyclerView.smoothScrollToPosition(selectedIndex)
    } catch (e: Exception) {
        e.message
    }
}
