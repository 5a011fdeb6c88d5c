/*
 * Drives AppUtils' upload dialog directly on a bare activity and reads its views to check each
 * state. The dialog moves from in progress, where progress only rises and is capped at 100, to
 * finished. The test also checks that cancel only reports back, and how the dialog opens when the
 * view model already holds files.
 */
package app.ui

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.imageselect.model.PickedMedia
import app.imageupload.ImageSelectViewModel
import co.kr.garrera.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The upload dialog's progress and completion states. */
@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {
    @Test
    fun uploadDialogShowsMonotonicProgressThenCompletion() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val vm = ImageSelectViewModel(activity.application)
        // Counts cancel callbacks, so a single click must report exactly once.
        var cancels = 0
        AppUtils.showUploadDialog(activity, true, vm, cancelCallback = { cancels++ }, showTitle = true)
        val dialog = AppUtils.uploadDialog
        val percent = dialog.findViewById<TextView>(R.id.upload_percent)
        val action = dialog.findViewById<TextView>(R.id.upload_action)
        val bar = dialog.findViewById<ProgressBar>(R.id.del_progress_bar)
        val done = dialog.findViewById<View>(R.id.success_animation)

        // false shows the in-progress state: 0%, the delete label and no success animation.
        AppUtils.showUploadStatus(activity, false, vm)
        assertEquals("0%", percent.text.toString())
        assertEquals(activity.getString(R.string.upload_del), action.text.toString())
        assertEquals(View.GONE, done.visibility)
        // After 40, the lower values 30 and 0 leave both the text and the bar at 40.
        AppUtils.updateUploadProgress(activity, 40)
        AppUtils.updateUploadProgress(activity, 30) // never goes back
        AppUtils.updateUploadProgress(activity, 0)
        assertEquals("40%" to 40, percent.text.toString() to bar.progress)
        AppUtils.updateUploadProgress(activity, 150) // clamped to 100
        assertEquals("100%" to 100, percent.text.toString() to bar.progress)

        // true switches to finished: the percent is hidden, the finish label is shown and the
        // success animation is visible.
        AppUtils.showUploadStatus(activity, true, vm)
        assertEquals(View.GONE, percent.visibility)
        assertEquals(activity.getString(R.string.upload_finish), action.text.toString())
        assertEquals(View.VISIBLE, done.visibility)

        dialog.findViewById<View>(R.id.uploadCancelText).performClick()
        assertEquals(1, cancels)
        assertTrue(dialog.isShowing) // cancel only reports; the caller closes it
        // Calling showUploadDialog with false is what closes it.
        AppUtils.showUploadDialog(activity, false, cancelCallback = {})
        assertFalse(dialog.isShowing)

        // Without a title, a view model that already holds files opens the dialog completed.
        vm._fileItems.value = listOf(PickedMedia())
        // With no title and a view model that already holds one file, the dialog shows the finish
        // label right away.
        AppUtils.showUploadDialog(activity, true, vm, cancelCallback = {})
        assertEquals(activity.getString(R.string.upload_finish),
            AppUtils.uploadDialog.findViewById<TextView>(R.id.upload_action).text.toString())
    }
}
