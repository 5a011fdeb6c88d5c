/*
 * Dispatches single-argument callbacks by the kind given at construction, casting target and
 * argument to the types that branch expects. Kind 0 passes an advertising id to the result
 * handler, or starts an app set id lookup that ends in the same handler. Kind 1 handles the delete
 * confirmation. It rebuilds the media list without the deleted item, moves the selection and
 * refreshes adapter, view model, preview and count, then opens a non-cancelable dialog once the
 * list is empty. The other kinds pass the bound media item to a holder's callback.
 */
package unnamed

import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import bindings.ImageDeleteDialogBinding
import androidx.core.view.isVisible
import app.dispatch2.CallbackDispatcher
import co.kr.garrera.android.MainActivity
import co.kr.garrera.android.MainActivityResultHandler
import co.kr.garrera.android.R
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import com.google.android.gms.appset.AppSet
import items.ItemActionHolder
import items.ItemClickHolder
import app.imageselect.model.PickedMedia as MediaItem
import app.imageselect.work.MediaListCallback

// Single-argument callbacks: resolving a device id, confirming a media deletion,
// and forwarding item clicks to the media list callback.
class MediaListActionHandler(
    val target: Any?,
    val kind: Int,
    val argument: Any?
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val advertisingId = value as String?
                val handler = target as MainActivityResultHandler
                if (advertisingId != null && advertisingId != "00000000-0000-0000-0000-000000000000") {
                    handler.invoke(advertisingId)
                } else {
                    // Falls back to the app set id when no valid id is given
                    val idOrRandom = AppSetIdCallback(0, handler)

                    // For this kind the argument must be the MainActivity, which serves only as
                    // the context for the app set client.
                    val client = AppSet.getClient(argument as MainActivity)
                    val appSetIdTask = client.appSetIdInfo
                    // On success the app set id reaches idOrRandom, which substitutes a
                    // random UUID when the id is null.
                    val appSetIdInfoCallback = AppSetIdCallback(1, idOrRandom)

                    // Both the success and failure listeners lead to idOrRandom.
                    appSetIdTask.addOnSuccessListener(CallbackDispatcher(2, appSetIdInfoCallback)).addOnFailureListener(
                        CallbackDispatcher(3, idOrRandom))
                }
            }

            1 -> {
                // The dialog result must be a non-null Boolean, and the argument carries the
                // deleted item.
                val confirmed = value as Boolean
                val activity = target as ImageEditorListActivity
                if (confirmed) {
                    activity.logEvent("mediaList_deletePopup_delete_click")
                    // Selection flags are changed on these copies, and the list then replaces
                    // selectedFiles as a whole.
                    val items = activity.uploadViewModel.selectedFiles
                        .map { it.copy() }
                        .toMutableList()
                    val deleted = argument as MediaItem
                    // This index also fits items, since the copy keeps the same order.
                    val selectedIndex = activity.uploadViewModel.selectedFiles
                        .indexOfFirst { it.id == deleted.id }

                    // If the deleted item is not in the list, nothing is changed and no toast is
                    // shown.
                    if (selectedIndex != -1) {
                        val uri = items[selectedIndex].uri
                        val isLocal = items[selectedIndex].isLocal
                        val selected = items[selectedIndex].selected
                        // Example with three items: deleting selected index 2 selects index 1, and
                        // deleting selected index 0 selects index 1. Deleting an unselected item
                        // keeps the currently selected one, or -1 if none is selected. Deleting
                        // the only item, which is selected, gives -1.
                        val isLastItem = (selectedIndex == items.size - 1)

                        // Picks the item that stays selected once the deleted one is gone
                        val newSelectedIndex = when {
                            selected && isLastItem -> selectedIndex - 1
                            !selected -> items.indexOfFirst { it.selected }
                            else -> selectedIndex + 1
                        }

                        items.forEach { it.selected = false }

                        // At -1 no item stays selected and the preview is left unchanged.
                        if (newSelectedIndex >= 0) {
                            items[newSelectedIndex].selected = true
                            activity.updatePreview(items[newSelectedIndex])
                        }

                        // The removal comes after the selection step because newSelectedIndex
                        // refers to positions before removal. The flag stays with the item object
                        // as it shifts.
                        items.removeAt(selectedIndex)
                        activity.videoThumbnailAdapter.submitList(items)
                        activity.uploadViewModel.selectedFiles = items
                        activity.updateSelectedCount()
                        if (isLocal) {
                            // Only local items have their content deleted, through the content
                            // resolver, with the stored uri string parsed back into a Uri.
                            activity.getContentResolver().delete(android.net.Uri.parse(uri), null, null)
                        }
                        android.widget.Toast.makeText(activity, activity.getString(R.string.media_deleted_toast), android.widget.Toast.LENGTH_SHORT).show()
                        // When no items remain, the preview views and edit button are passed to
                        // hidden, and a dialog opens that touch and back cannot cancel.
                        if (activity.uploadViewModel.selectedFiles.isEmpty()) {
                            activity.binding.previewImageView.isVisible = false
                            activity.binding.previewVideoView.isVisible = false
                            activity.binding.editButtonLinearLayout.isVisible = false
                            val title = activity.getString(R.string.media_all_deleted_title)
                            val message = activity.getString(R.string.media_all_deleted_message)
                            val onConfirm = MediaListCallback(activity, 3)
                            val inflater = LayoutInflater.from(activity)
                            val dialogBinding = ImageDeleteDialogBinding.inflate(inflater)
                            val builder = AlertDialog.Builder(activity)
                            builder.setView(dialogBinding.root)
                            val dialog = builder.create()
                            // Color 0 makes the window background transparent, so only the
                            // inflated dialog layout shows.
                            dialog.window?.setBackgroundDrawable(ColorDrawable(0))
                            dialog.setCanceledOnTouchOutside(false)
                            dialog.setCancelable(false)
                            dialogBinding.titleText.setText(title)
                            dialogBinding.messageText.setText(message)
                            // The dialog is dismissed before onConfirm receives it.
                            dialogBinding.confirmButton.setOnClickListener { dialog.dismiss(); onConfirm(dialog) }
                            dialog.show()
                        }
                    }
                } else {
                    // Cancelling only logs the close event and leaves the list unchanged.
                    activity.logEvent("mediaList_deletePopup_close_click")
                }
            }

            2 -> {
                // Kind 2 and the last branch differ only in the holder type. A null holder does
                // nothing, and a non-null one must hold a MediaListCallback.
                val holder = target as ItemClickHolder?
                if (holder != null) {
                    (holder.callback as MediaListCallback).invoke(
                        argument as MediaItem
                    )
                }
            }

            else -> {
                val holder = target as ItemActionHolder?
                if (holder != null) {
                    (holder.callback as MediaListCallback).invoke(
                        argument as MediaItem
                    )
                }
            }
        }
        // Every branch returns Unit.
        return kotlin.Unit
    }
}
