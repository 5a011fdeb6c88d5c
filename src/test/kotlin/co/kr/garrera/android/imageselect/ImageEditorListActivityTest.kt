package co.kr.garrera.android.imageselect

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.imageselect.model.MediaItem2
import app.ui.AppUtils
import co.kr.garrera.android.R
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** C2 and C4: the editor list shows the picks, deletes, goes back and uploads (results 112, 114, 115). */
@RunWith(RobolectricTestRunner::class)
class ImageEditorListActivityTest {
    @Before
    fun setUp() = TestMediaProvider.install()

    private fun open(): ImageEditorListActivity {
        val photo = MediaItem2(uuid = "p", uri = TestMediaProvider.pick("photo.jpg", byteArrayOf(1, 2, 3)).toString(), cropPreview = true)
        val video = MediaItem2(uuid = "v", uri = TestMediaProvider.pick("short.mp4").toString(), isImage = false, duration = 3_000L)
        val intent = Intent(RuntimeEnvironment.getApplication(), ImageEditorListActivity::class.java)
            .putExtra("uploadFileInfo", arrayListOf(photo, video))
            .putExtra("uploadPath", "review")
            .putExtra("callbackFunction", "returnReviewPhotos")
        val activity = Robolectric.buildActivity(ImageEditorListActivity::class.java, intent).setup().get()
        TestMediaProvider.waitFor { activity.binding.contentLayout.visibility == View.VISIBLE }
        return activity
    }

    private fun confirmLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogConfirmButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun row(activity: ImageEditorListActivity, i: Int): View {
        val list: RecyclerView = activity.binding.recyclerView
        list.measure(0, 0); list.layout(0, 0, 1000, 200)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun listsVideosFirstAndPreviewsTheSelection() {
        val activity = open()
        val items = activity.uploadViewModel.selectedFiles
        assertEquals(listOf("v", "p"), items.map { it.uuid })
        assertEquals(2, activity.videoThumbnailAdapter.itemCount)
        assertEquals(View.VISIBLE, activity.binding.previewVideoView.visibility)
        assertEquals(View.VISIBLE, activity.binding.editButtonLinearLayout.visibility)
    }

    @Test
    fun deletingEveryItemEndsWith115() {
        val activity = open()
        repeat(2) {
            row(activity, 0).findViewById<View>(R.id.selectButton).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            confirmLatestDialog()
        }
        assertTrue(activity.uploadViewModel.selectedFiles.isEmpty())
        confirmLatestDialog()
        assertEquals(115, shadowOf(activity).resultCode)
    }

    @Test
    fun backToTheAlbumEndsWith112() {
        val activity = open()
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        confirmLatestDialog()
        assertTrue(activity.isFinishing)
        assertEquals(112, shadowOf(activity).resultCode)
    }

    @Test
    fun uploadConvertsTheVideoAndReturns114ToThePageCallback() {
        val activity = open()
        activity.binding.uploadButtonTextView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppUtils.uploadDialog.isShowing)
        TestMediaProvider.waitFor { activity.isFinishing }
        assertEquals(114, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals("returnReviewPhotos", result.getStringExtra("callbackFunction"))
        assertTrue(result.getStringExtra("uploadResult")!!.contains("uploadedFiles"))
        val video = activity.uploadViewModel.selectedFiles.first { it.isVideo }
        assertTrue(video.convertedPath.contains("CATCH_"))
    }
}
