/*
 * Handles callbacks from the media list screen, one kind of event per instance, picked by the
 * caseId given at construction. Each case casts the untyped argument to the type it expects, so
 * pairing a caseId with the wrong argument throws ClassCastException. Selection changes replace
 * the view model's selectedFiles with a copied list and submit that same list to the thumbnail
 * adapter. Case 8 starts an upload batch by filling fileItems and a countdown counter, then
 * scheduling a repeating timer task. The other cases convert a file, close the screen or mark the
 * batch complete, and every case returns Unit.
 */
package app.imageselect.work

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import convert.ConvertCompleteEvent
import convert.ConvertResult
import app.imageselect.model.PickedMedia
import app.imageupload.UploadStatus
import app.ui.AppUtils
import dialog.DialogUtils
import co.kr.garrera.android.R
import co.kr.garrera.android.imageselect.view.ImageEditorActivity
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.UUID
import unnamed.MediaListActionHandler

/** Routes `ImageEditorListActivity` dialog / job callbacks. */
class MediaListCallback(
    val activity: ImageEditorListActivity,
    val caseId: Int
) : (Any?) -> Any {

    /**
     * The argument must match the case: Boolean, PickedMedia, AlertDialog, ConvertResult, Int,
     * View or ConvertCompleteEvent.
     */
    override fun invoke(args: Any?): Any {
        when (caseId) {            
            0 -> {
                // When true, temporary items are deleted through the content resolver before the
                // screen closes.
                if (args as Boolean) {
                    try {
                        activity.uploadViewModel.selectedFiles
                            .filter(PickedMedia::isTemporary)
                            .forEach { temp -> activity.contentResolver.delete(Uri.parse(temp.uri), null, null) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // Sitting in finally, this makes the screen close with result 112 even if
                        // a delete throws.
                        activity.setResult(112)
                        activity.finish()
                    }

                    // finish() does not stop this method, so the click is still logged after the
                    // screen is told to close.
                    activity.logEvent("mediaList_goAlbumPopup_goAlbum_click")
                } else {
                    activity.logEvent("mediaList_goAlbumPopup_close_click")
                }
            }

            1 -> {
                val media = args as PickedMedia
                // Tapping a thumbnail that is already selected does nothing.
                if(media.isSelected.not()) {
                    // Durations are logged in whole seconds, so 61500 ms is logged as 61.
                    activity.logEvent("mediaList_thumbnail_click", (media.durationMs / 1000).toInt())

                    activity.updatePreview(media)

                    // Each item is copied, so clearing the flags does not change the objects the
                    // adapter holds now.
                    val mediaList = activity.uploadViewModel.selectedFiles.map { it.copy() }.toMutableList()
                    mediaList.forEach { it.isSelected = false }
                    // If no copy has a matching uuid, the new list has nothing selected.
                    mediaList.firstOrNull { it.uuid == media.uuid }?.isSelected = true
                    activity.videoThumbnailAdapter.submitList(mediaList)
                    activity.uploadViewModel.selectedFiles = mediaList
                }
            }

            2 -> {
                val media = args as PickedMedia
                activity.logEvent("mediaList_thumbnail_delete_click", (media.durationMs / 1000).toInt())
                activity.logEvent("mediaList_deletePopup_view");

                // Deletion waits for this dialog, whose action is handled by
                // MediaListActionHandler with case 1 and this media.
                DialogUtils.showDialog(
                    activity, activity.getString(R.string.dl_delete_picture), activity.getString(R.string.dl_delete_picture_content), activity.getString(R.string.cancel),
                    MediaListActionHandler(activity, 1, media)
                )
            }

            3 -> {
                (args as AlertDialog)

                // The dialog argument is only cast. If the list has become empty, the screen
                // closes with result 115.
                if (activity.uploadViewModel.selectedFiles.isEmpty()) {
                    activity.setResult(115)
                    activity.finish()
                }
            }

            4 -> {
                // Only the success flag is read from the argument. The file comes from the convert
                // view model's current result.
                val media = args as ConvertResult
                if (media.isSuccess) {
                    // The pattern gives a 17-digit timestamp down to milliseconds, so two names
                    // differ only if they are made in different milliseconds.
                    val formattedDate =
                        SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.KOREA).format(Date())
                    val fileName = "CATCH_${formattedDate}.mp4"
                    val file =
                        (activity.convertViewModel.convertResult.value as ConvertResult).file

                    if (file != null) {
                        // The conversion runs from 0 to the duration of the fileItems entry at
                        // uploadIndex, with the activity's convert options. It is skipped if there
                        // is no converter.
                        activity.videoConverter?.convert(
                            file,
                            fileName,
                            0,
                            activity.uploadViewModel.fileItems.value[activity.uploadViewModel.uploadIndex].durationMs,
                            activity.convertOptions.width,
                            activity.convertOptions.height,
                            activity.convertOptions.bitrate,
                            activity.convertOptions.frameRate
                        )
                    }
                }
            }

            5 -> {
                val progress = args as Int
                AppUtils.updateUploadProgress(activity, progress)
            }

            6 -> {
                (args as View)

                activity.showBackDialog()
            }

            7 -> {
                (args as View)

                // If no item is flagged as selected, the first item is edited.
                val selectedMedia = activity.uploadViewModel.selectedFiles.firstOrNull { it.isSelected }
                ?: activity.uploadViewModel.selectedFiles[0]

                // Items that cannot be edited do not open the editor.
                if (selectedMedia.isEditable.not()) return Unit

                activity.logEvent("mediaList_edit_click", (selectedMedia.durationMs / 1000).toInt())

                val intent = Intent(activity, ImageEditorActivity::class.java)
                // The edited uri is sent if it is non-empty, and the original uri otherwise.
                intent.putExtra("contentURI", selectedMedia.editedUri.ifEmpty { selectedMedia.uri })
                intent.putExtra("contentUUID", selectedMedia.uuid)
                intent.putExtra("timeFromPosition", selectedMedia.timeFromMs)
                intent.putExtra("timeToPosition", selectedMedia.timeToMs)
                activity.pickMediaLauncher.launch(intent)
                // Passing 0 for both animations opens the editor with no transition.
                activity.overridePendingTransition(0, 0)
            }

            8 -> {
                (args as View)

                // A new id is stored for this upload batch.
                val uuid = UUID.randomUUID().toString()
                activity.uploadViewModel.uploadUuid.value = uuid

                activity.logEvent("mediaList_bottomCta_upload_click")

                val mediaList = activity.uploadViewModel.selectedFiles

                // If any item is too long, nothing is uploaded. The toast is shown, and the first
                // item of at least 61000 ms is selected and scrolled to.
                if (mediaList.any(PickedMedia::isTooLong)) {
                    activity.logEvent("mediaList_over60SecPopup_view")
                    Toast.makeText(activity, activity.getString(R.string.pick_media_toast_video_too_long), Toast.LENGTH_SHORT).show()

                    val tooLongIndex = mediaList.indexOfFirst { it.durationMs >= 61000L }
                    // indexOfFirst gives -1 when no item reaches 61000 ms, and then only the toast
                    // is shown.
                    if (tooLongIndex != -1) {
                        val targetItem = mediaList[tooLongIndex]
                        // If that item is already selected, the list and preview are left as they
                        // are.
                        if (!targetItem.isSelected) {
                            val updatedList = mediaList.map { it.copy() }.toMutableList()
                            updatedList.forEach { it.isSelected = false }
                            updatedList[tooLongIndex].isSelected = true

                            activity.videoThumbnailAdapter.submitList(updatedList)
                            activity.uploadViewModel.selectedFiles = updatedList
                            activity.updatePreview(updatedList[tooLongIndex])
                            activity.binding.recyclerView.scrollToPosition(tooLongIndex)
                        }
                    }
                } else {
                    // Only editable, non-temporary items are uploaded. The completed counter
                    // starts at their count and is counted down per file elsewhere.
                    val uploadList = mediaList.filter { it.isEditable && !it.isTemporary }
                    activity.uploadViewModel.fileItems.value = uploadList
                    activity.uploadViewModel._completedCount.value = uploadList.size

                    if (activity.uploadViewModel.fileItems.value.isNotEmpty()) {
                        // The timer task with case 2 runs at once and then every 750 ms. It is
                        // stored on the activity.
                        activity.timer = Timer(false).also {
                            it.scheduleAtFixedRate(
                                EditorTimerTask(activity, 2),
                                0,
                                750L
                            )
                        }
                        activity.uploadViewModel.status.value = UploadStatus.UPLOADING
                        activity.selectItem(uploadList.size)
                    } else {
                        // When nothing qualifies, the upload starts at once with another fresh
                        // uuid, not the one stored in uploadUuid.
                        val uuid = UUID.randomUUID().toString()
                        activity.uploadViewModel.uploadSelectedFiles(uuid)
                    }
                }
            }

            else -> {
                (args as ConvertCompleteEvent)

                // Any caseId not listed above is treated as a finished conversion, which marks the
                // upload complete.
                activity.uploadViewModel.status.value = UploadStatus.COMPLETE
            }
        }

        return Unit
    }
}
