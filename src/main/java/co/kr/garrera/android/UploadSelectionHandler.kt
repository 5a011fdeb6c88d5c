/*
 * Turns a media selection result into one of three outcomes. An error shows a single message and
 * stops. An empty accepted list does nothing. Otherwise each accepted item becomes a PickedMedia
 * and is either handed to the editor list screen or uploaded directly. Both paths call
 * setUploadOptions with the same config values before they continue.
 */
package co.kr.garrera.android

import android.content.Intent
import app.imageselect.model.PickedMedia
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import dialog.DialogUtils
import selection.SelectionError
import selection.SelectedItem as MediaItem
import selection.SelectionResult
import selection.UploadItemState as ItemState
import java.util.UUID

/** 미디어 선택 결과 처리 — 편집기 이동 / 업로드 분기. */
fun handleSelection(
    selection: SelectionResult,
    activity: MainActivity,
    config: MediaUploadConfig,
    pendingStates: Map<String, ItemState>
) {
    // Any non-null error returns at the end of this block, even if some items were accepted; an
    // error with no matching case shows no message.
    if (selection.error != null) {
        when (selection.error) {
            SelectionError.FILE_COUNT_EXCEEDED ->
                activity.showMaxFileCountMessage(config.file_upload_max_cnt)
            // A video limit of 0 means video upload is off, so the disabled message is shown
            // instead of the count message.
            SelectionError.VIDEO_COUNT_EXCEEDED ->
                DialogUtils.showMessage(
                    activity,
                    if (config.video_upload_max_cnt == 0) activity.getString(R.string.common_msg_upload_video_disabled)
                    else String.format(activity.getString(R.string.common_msg_upload_video_count_exceeded), config.video_upload_max_cnt)
                )
            SelectionError.GIF_IMAGE_SKIPPED ->
                DialogUtils.showMessage(activity, activity.getString(R.string.common_msg_upload_gif_disabled))
            SelectionError.FILE_SIZE_EXCEEDED ->
                DialogUtils.showMessage(activity, activity.getString(R.string.common_msg_upload_file_size_exceeded))
            SelectionError.VIDEO_DURATION_EXCEEDED ->
                DialogUtils.showMessage(activity, activity.getString(R.string.common_msg_upload_video_duration_exceeded_sandbox))
            else -> {}
        }
        return
    }
    val uploadItems = selection.accepted
    if (uploadItems.isEmpty()) return
    // 선택 항목 → 업로드 항목 변환 (이미지일 때만 크기와 썸네일 경로를 채움)
    fun buildMediaItem(it: MediaItem, prev: ItemState): PickedMedia {
        val selected = it.isImage()
        // Only images carry real dimensions; for anything else both size pairs become (0, 0).
        val (imageWidth, imageHeight) = if (selected) Pair(
            it.width,
            it.height
        ) else Pair(0, 0)
        // The portrait flag is always true for non-images; for images it is height >= width, so
        // 1080x1920 gives true and 1920x1080 gives false.
        val mediaItem2 = PickedMedia(
            UUID.randomUUID().toString(),
            it.path,
            true,
            prev.checked,
            prev.index,
            selected,
            it.durationMs,
            false,
            !selected || it.height >= it.width,
            Pair(
                imageWidth,
                imageHeight
            ),
            Pair(
                imageWidth,
                imageHeight
            ),
            if (selected) it.path else "",
            0L,
            0L,
            "",
            prev.start,
            prev.end
        )
        return mediaItem2
    }

    // Each item gets its own random UUID. An item whose path has no pending state falls back to a
    // default state built from zeros and false.
    val mediaItems = ArrayList(uploadItems.map { buildMediaItem(it, pendingStates[it.path] ?: ItemState(0L, 0L, false, 0)) })
    if (selection.openEditor) {
        // 편집기로 이동
        activity.setUploadOptions(
            config.file_upload_max_cnt, config.video_upload_max_cnt,
            config.resize_pixel_length, config.file_upload_path, config.callback_function
        )
        val intent = Intent(activity, ImageEditorListActivity::class.java)
        // The list goes in as a Serializable extra under "uploadFileInfo", next to the limits and
        // callback the editor needs.
        intent.putExtra("uploadFileInfo", mediaItems)
        intent.putExtra("uploadMaxCount", config.file_upload_max_cnt)
        intent.putExtra("videoUploadMaxCount", config.video_upload_max_cnt)
        intent.putExtra("uploadPath", config.file_upload_path)
        intent.putExtra("callbackFunction", config.callback_function)
        intent.putExtra("resize_pixel_length", config.resize_pixel_length)
        activity.editorListLauncher.launch(intent)
    } else {
        // 업로드 파라미터 설정 → UUID 생성 → 업로드 시작
        activity.setUploadOptions(
            config.file_upload_max_cnt, config.video_upload_max_cnt,
            config.resize_pixel_length, config.file_upload_path, config.callback_function
        )

        // selectedFiles must be set before uploadSelectedFiles runs, and the same UUID is
        // published and passed to it.
        activity.uploadViewModel.selectedFiles = mediaItems
        val uploadUuid = UUID.randomUUID().toString()
        activity.uploadViewModel.uploadUuid.value = uploadUuid
        activity.uploadViewModel.uploadSelectedFiles(uploadUuid)
    }
}
