/*
 * Tests the editor list screen end to end. It builds the screen from a picker hand-off of one JPEG
 * and one 3 s mp4 and waits until the content shows. It then covers ordering and preview, trimming
 * through the editor, upload to a local UploadServer, cancelling an upload, deleting items and
 * going back. TestMediaProvider supplies the picked files, the editor and records of inserted and
 * deleted URIs; Servers starts the upload server before each test, and the After method stops it.
 * Most waits poll TestMediaProvider.waitFor because loading, saving and uploading finish off the
 * main thread.
 */
package co.kr.garrera.android.imageselect

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.imageselect.model.PickedMedia
import app.imageupload.UploadStatus
import app.ui.AppUtils
import co.kr.garrera.android.R
import co.kr.garrera.android.imageselect.view.ImageEditorActivity
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import host.Servers
import servers.UploadServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

/** The editor list shows the picks, edits, deletes, goes back and uploads (results 112, 114, 115). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageEditorListActivityTest {
    /**
     * Created for each test and stopped after it, so received files and delay settings never carry
     * over.
     */
    private lateinit var server: UploadServer

    @Before
    fun setUp() {
        TestMediaProvider.install()
        val app = RuntimeEnvironment.getApplication()
        server = Servers.upload(app)
        Servers.online(app)
    }

    @After
    fun stopServer() = server.stop()

    /** The list as the picker hand-off opens it: a photo and a 3 s mp4. */
    private fun open(): ImageEditorListActivity {
        // A 40x30 RGB image encoded as JPEG gives the photo real bytes to decode and convert.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val photo = PickedMedia(uuid = "p", uri = TestMediaProvider.pick("photo.jpg", jpeg.toByteArray()).toString(), cropPreview = true)
        val video = PickedMedia(uuid = "v", uri = TestMediaProvider.pick("short.mp4").toString(), isImage = false, duration = 3_000L)
        val intent = Intent(RuntimeEnvironment.getApplication(), ImageEditorListActivity::class.java)
            .putExtra("uploadFileInfo", arrayListOf(photo, video))
            .putExtra("uploadPath", "review")
            .putExtra("callbackFunction", "returnReviewPhotos")
        val activity = Robolectric.buildActivity(ImageEditorListActivity::class.java, intent).setup().get()
        // The test takes the content layout becoming visible as the sign that the picks have
        // loaded.
        TestMediaProvider.waitFor { activity.binding.contentLayout.visibility == View.VISIBLE }
        return activity
    }

    /**
     * Idling after the click runs whatever the confirm button posts to the main looper.
     */
    private fun confirmLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogConfirmButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun row(activity: ImageEditorListActivity, i: Int): View {
        val list: RecyclerView = activity.binding.recyclerView
        // Measuring and laying out the RecyclerView by hand creates the view holders that
        // findViewHolderForAdapterPosition needs.
        list.measure(0, 0); list.layout(0, 0, 1000, 200)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Uploads and returns the page's result (114). */
    private fun upload(activity: ImageEditorListActivity): JSONObject {
        activity.binding.uploadButtonTextView.performClick()
        TestMediaProvider.waitFor { activity.isFinishing }
        assertEquals(114, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals("returnReviewPhotos", result.getStringExtra("callbackFunction"))
        return JSONObject(result.getStringExtra("uploadResult")!!)
    }

    @Test
    fun listsVideosFirstAndPreviewsTheSelection() {
        val activity = open()
        // The picks arrive photo first, then video, but the list shows the video first.
        assertEquals(listOf("v", "p"), activity.uploadViewModel.selectedFiles.map { it.uuid })
        assertEquals(2, activity.videoThumbnailAdapter.itemCount)
        assertEquals(View.VISIBLE, activity.binding.previewVideoView.visibility)
        assertEquals(View.VISIBLE, activity.binding.editButtonLinearLayout.visibility)

        TestMediaProvider.prepareVideos(activity) // the preview plays and loops over the video's range
        val preview = activity.binding.previewVideoView
        assertTrue(preview.isPlaying)
        // Seeking to 2,800 ms and then running 300 ms of clock passes the 3 s end, and the preview
        // is back at 0, so it loops over the range.
        preview.seekTo(2_800)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(0, preview.currentPosition)
        val width = activity.binding.previewLayout.width // the 32x32 clip: as high as wide
        assertEquals(width to width, preview.layoutParams.let { it.width to it.height })
    }

    @Test
    fun theTrimmedClipReplacesTheVideoAndIsUploaded() {
        val activity = open()
        activity.binding.editButtonLinearLayout.performClick()
        val edit = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ImageEditorActivity::class.java.name, edit.component!!.className)
        val editor = TestMediaProvider.editor(edit)
        // Setting 500 to 3,000 ms in the editor gives a 2,500 ms clip. Once the result is replayed
        // to the list, that clip replaces the video's URI and duration and the video is marked
        // edited.
        editor.binding.timelineRangeBar.setRange(500L, 3_000L)
        editor.binding.uploadTextView.performClick()
        TestMediaProvider.waitFor { editor.isFinishing }
        shadowOf(activity).receiveResult(edit, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()

        val clip = TestMediaProvider.inserted.single()
        val video = activity.uploadViewModel.selectedFiles.first { it.isVideo }
        assertEquals(Triple(clip.toString(), true, 2_500L), Triple(video.uri, video.edited, video.duration))
        val trimmed = TestMediaProvider.file(clip).readBytes()

        // Both items upload, and one stored file matches the trimmed clip byte for byte.
        assertEquals(2, upload(activity).getJSONArray("uploadedFiles").length())
        assertTrue(server.files.values.any { it.bytes.contentEquals(trimmed) })
        assertEquals(listOf(clip), TestMediaProvider.deleted) // the editor's file, never the pick
    }

    @Test
    fun uploadConvertsTheVideoAndReturns114ToThePageCallback() {
        val activity = open()
        val result = upload(activity)
        // The progress dialog must be shown and end at 100%; the photo reaches the server as WebP
        // and the video as MP4.
        assertTrue(ShadowDialog.getShownDialogs().contains(AppUtils.uploadDialog))
        assertEquals("100%", AppUtils.uploadDialog.findViewById<android.widget.TextView>(R.id.upload_percent).text.toString())
        assertEquals(2, result.getJSONArray("uploadedFiles").length())
        assertEquals(setOf("image/webp", "video/mp4"), server.files.values.map { it.contentType }.toSet())
        val video = activity.uploadViewModel.selectedFiles.first { it.isVideo }
        assertTrue(video.convertedPath.contains("CATCH_"))
        assertFalse(java.io.File(video.convertedPath).exists()) // converter output cleaned up
    }

    @Test
    fun cancellingTheUploadClosesTheDialogWithoutAResult() {
        // A 2 s server delay keeps the upload in flight long enough to cancel it after the first
        // request arrives.
        server.uploadDelayMillis = 2_000
        val activity = open()
        activity.binding.uploadButtonTextView.performClick()
        TestMediaProvider.waitFor { server.received.isNotEmpty() }
        AppUtils.uploadDialog.findViewById<View>(R.id.uploadCancelText).performClick()
        // Waiting 3 s, longer than the server delay, gives any late response time to arrive; the
        // status must still be CANCEL, the dialog closed and the screen still open.
        val end = System.currentTimeMillis() + 3_000
        TestMediaProvider.waitFor { System.currentTimeMillis() > end }
        assertEquals(UploadStatus.CANCEL, activity.uploadViewModel.status.value)
        assertFalse(AppUtils.uploadDialog.isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deletingEveryItemEndsWith115() {
        val activity = open()
        // Each pass deletes the current first row after a confirm dialog. Once the last item is
        // gone, one more dialog must be confirmed before the screen ends with 115.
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
        // Back asks for confirmation; confirming finishes the screen with 112.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        confirmLatestDialog()
        assertTrue(activity.isFinishing)
        assertEquals(112, shadowOf(activity).resultCode)
    }
}
