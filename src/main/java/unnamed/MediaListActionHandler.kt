package unnamed

import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import bindings.ImageDeleteDialogBinding
import androidx.core.view.isVisible
import app.dispatch2.CallbackDispatcher
import co.kr.garrera.android.MainActivity
import co.kr.garrera.android.MainActivityResultHandler
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import com.google.android.gms.appset.AppSet
import items.ItemActionHolder
import items.ItemClickHolder
import app.imageselect.model.PickedMedia as MediaItem
import app.imageselect.work.MediaListCallback

// Single-argument callbacks: resolving a device id, confirming a media deletion,
// and forwarding item clicks to the media list callback.
class MediaListActionHandler(
    val arg1: Any?,
    val arity: Int,
    val arg2: Any?
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val type = arg2
        val closeable = arg1
        when (arity) {
            0 -> {
                val currentMethodName = p1 as String?
                val retryBrowserInfo = closeable as MainActivityResultHandler
                // An all-zero id is handled like a null one and falls back to the app set id.
                if (currentMethodName != null && currentMethodName != "00000000-0000-0000-0000-000000000000") {
                    retryBrowserInfo.invoke(currentMethodName)
                } else {
                    // Falls back to the app set id when no valid id is given
                    val anonymousObject = AppSetIdCallback(0, retryBrowserInfo)

                    val getClientResult = AppSet.getClient(type as MainActivity)
                    val appSetIdInfo = getClientResult.appSetIdInfo
                    // On success the app set id reaches anonymousObject, which substitutes a
                    // random UUID when the id is null.
                    val appSetIdInfoCallback = AppSetIdCallback(1, anonymousObject)

                    // Both the success and failure listeners lead to anonymousObject.
                    appSetIdInfo.addOnSuccessListener(CallbackDispatcher(2, appSetIdInfoCallback)).addOnFailureListener(
                        CallbackDispatcher(3, anonymousObject))
                }
            }

            1 -> {
                val confirmed = p1 as Boolean
                val activity = closeable as ImageEditorListActivity
                if (confirmed) {
                    activity.logEvent("mediaList_deletePopup_delete_click")
                    // Items are copied so the selection flags below change the copies, not the
                    // items the view model holds until the new list is assigned.
                    val toMutableList = activity.uploadViewModel.selectedFiles
                        .map { it.copy() }
                        .toMutableList()
                    val target = type as MediaItem
                    // This index also fits toMutableList, since the copy keeps the same order.
                    val selectedIndex = activity.uploadViewModel.selectedFiles
                        .indexOfFirst { it.id == target.id }

                    if (selectedIndex != -1) {
                        val uri = toMutableList[selectedIndex].uri
                        val isLocal = toMutableList[selectedIndex].isLocal
                        val selected = toMutableList[selectedIndex].selected
                        val isLastItem = (selectedIndex == toMutableList.size - 1)

                        // Picks the item that stays selected once the deleted one is gone
                        val newSelectedIndex = when {
                            // Deleting the selected last item selects the previous one: with 3
                            // items, deleting index 2 selects index 1; a single item gives -1.
                            selected && isLastItem -> selectedIndex - 1
                            // Deleting an unselected item keeps the current selection, or -1 when
                            // none is selected.
                            !selected -> toMutableList.indexOfFirst { it.selected }
                            else -> selectedIndex + 1
                        }

                        toMutableList.forEach { it.selected = false }

                        // A negative index leaves nothing selected and the preview unchanged.
                        if (newSelectedIndex >= 0) {
                            toMutableList[newSelectedIndex].selected = true
                            activity.updatePreview(toMutableList[newSelectedIndex])
                        }

                        // Removal comes after the selection is chosen, so pre-removal indices stay
                        // valid; the next item then shifts into the deleted slot.
                        toMutableList.removeAt(selectedIndex)
                        activity.videoThumbnailAdapter.submitList(toMutableList)
                        // The adapter and the view model receive the same list instance.
                        activity.uploadViewModel.selectedFiles = toMutableList
                        activity.updateSelectedCount()
                        if (isLocal) {
                            // Only local items have their content uri deleted from the device.
                            activity.getContentResolver().delete(android.net.Uri.parse(uri), null, null)
                        }
                        android.widget.Toast.makeText(activity, activity.getString(2131886275), 0).show()
                        // When no items remain, the preview views and edit button are passed to
                        // hidden, and a dialog opens that touch and back cannot cancel.
                        if (activity.uploadViewModel.selectedFiles.isEmpty()) {
                            activity.binding.previewImageView.isVisible = false
                            activity.binding.previewVideoView.isVisible = false
                            activity.binding.editButtonLinearLayout.isVisible = false
                            val title = activity.getString(2131886263)
                            val message = activity.getString(2131886261)
                            val onConfirm = MediaListCallback(activity, 3)
                            val inflater = LayoutInflater.from(activity)
                            val dialogBinding = ImageDeleteDialogBinding.inflate(inflater)
                            val builder = AlertDialog.Builder(activity)
                            builder.setView(dialogBinding.root)
                            val dialog = builder.create()
                            // A transparent window background lets the inflated layout draw its
                            // own shape.
                            dialog.window?.setBackgroundDrawable(ColorDrawable(0))
                            dialog.setCanceledOnTouchOutside(false)
                            dialog.setCancelable(false)
                            dialogBinding.titleText.setText(title)
                            dialogBinding.messageText.setText(message)
                            dialogBinding.confirmButton.setOnClickListener { dialog.dismiss(); onConfirm(dialog) }
                            dialog.show()
                        }
                    }
                } else {
                    // Closing the popup only logs the event; the list stays untouched.
                    activity.logEvent("mediaList_deletePopup_close_click")
                }
            }

            2 -> {
                // A null holder drops the click.
                val holder = closeable as ItemClickHolder?
                if (holder != null) {
                    (holder.callback as MediaListCallback).invoke(
                        type as MediaItem
                    )
                }
            }

            else -> {
                // A null holder drops the action.
                val holder = closeable as ItemActionHolder?
                if (holder != null) {
                    (holder.callback as MediaListCallback).invoke(
                        type as MediaItem
                    )
                }
            }
        }
        return kotlin.Unit
    }
}
