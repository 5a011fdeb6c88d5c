/*
 * Robolectric tests of the page's media upload, run from the bridge message through to the local
 * upload server. Each test posts the message as the page would, answers the photo picker with
 * generated media and checks two things: what the server stored and which ticket requests it saw,
 * and the JSON passed to the page's callback. BridgeTestBase supplies the activity and the post,
 * lastJs, lastJson and mark helpers. The native graphics mode lets BitmapFactory decode real JPEG
 * and WebP bytes.
 */
package app.imageupload

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import app.imageselect.model.PickedMedia
import app.ui.AppUtils
import co.kr.garrera.android.BridgeTestBase
import co.kr.garrera.android.MediaUploadConfig
import co.kr.garrera.android.R
import co.kr.garrera.android.imageselect.TestMediaProvider
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import host.Servers
import servers.UploadServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The page's "image" message, the editor list and cancel, against the stubs/ upload server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadTest : BridgeTestBase() {
    /**
     * A fresh server per test, started before and stopped after it, so no state carries over.
     */
    private lateinit var server: UploadServer
    /**
     * Name of the page function that receives the upload result; pageResult waits for a call to
     * it.
     */
    private val callback = "returnReviewPhotos"

    @Before
    fun startServer() {
        TestMediaProvider.install()
        server = Servers.upload(activity)
        Servers.online(activity)
    }

    @After
    fun stopServer() = server.stop()

    private fun photo(name: String, width: Int, height: Int): Uri {
        // Encodes a blank RGB JPEG of the given size with ImageIO on the test JVM and registers
        // its bytes under name.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        return TestMediaProvider.pick(name, jpeg.toByteArray())
    }

    /** The page asks for media; the photo picker answers with [uris]. */
    private fun pick(vararg uris: Uri) {
        // The 640 caps the longest edge, as the 1600×1200 → 640×480 check below shows; the
        // callback ties the reply to pageResult.
        post("image", MediaUploadConfig(640, "", 5, 2, "review", true, callback))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // The first URI starts the ClipData and the rest are added as items, so a multi-select
        // reply carries every pick; setData repeats the first.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uris[0]).also { it.clipData = clip })
    }

    private fun pageResult(): JSONObject {
        // Waits until the last script run is a call to the callback, then parses its JSON
        // argument.
        TestMediaProvider.waitFor { lastJs()?.startsWith("$callback(") == true }
        return lastJson(callback)
    }

    /**
     * For each uploaded entry, checks that fileUrl is the server's /files/<fileId> and returns the
     * type, the stored content type and the bytes.
     */
    private fun uploaded(result: JSONObject) = List(result.getJSONArray("uploadedFiles").length()) {
        val file = result.getJSONArray("uploadedFiles").getJSONObject(it)
        val stored = server.files.getValue(file.getString("fileId"))
        assertEquals("http://127.0.0.1:${server.port}/files/${file.getString("fileId")}", file.getString("fileUrl"))
        Triple(file.getString("type"), stored.contentType, stored.bytes)
    }

    /**
     * inJustDecodeBounds reads only the header, so width and height come back without decoding the
     * pixels.
     */
    private fun size(webp: ByteArray) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeByteArray(webp, 0, webp.size, it) }.let { it.outWidth to it.outHeight }

    @Test
    fun photosGoToTheTicketUrlsScaledAsWebpAndBackToThePage() {
        pick(photo("big.jpg", 1600, 1200), photo("small.jpg", 200, 300))
        val files = uploaded(pageResult())
        // Both photos share one image ticket for count 2 under path review.
        assertEquals(listOf(Triple("image", 2, "review")), server.tickets.map { Triple(it.kind, it.count, it.path) })
        assertEquals(2, server.files.size)
        assertEquals(listOf("image/webp", "image/webp"), files.map { it.second })
        // Bytes 8–11 of a RIFF WebP file spell WEBP, so each stored file really is WebP.
        assertTrue(files.all { String(it.third, 8, 4) == "WEBP" })
        // 1600×1200 shrinks to 640×480, keeping 4:3, while 200×300 is already under the cap and
        // stays as it is.
        assertEquals(listOf(640 to 480, 200 to 300), files.map { size(it.third) })
    }

    @Test
    fun twoPhotosAndAVideoGoThroughTheEditorListToThePage() {
        // Mixing a video in routes the pick through the editor list instead of uploading right
        // away.
        pick(photo("a.jpg", 800, 600), photo("b.jpg", 600, 800), TestMediaProvider.pick("short.mp4"))
        TestMediaProvider.waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val editor = shadowOf(activity).nextStartedActivityForResult.intent
        // Robolectric does not launch started activities, so the list is built from the captured
        // intent.
        val list = Robolectric.buildActivity(ImageEditorListActivity::class.java, editor).setup().get()
        TestMediaProvider.waitFor { list.binding.contentLayout.visibility == View.VISIBLE }
        list.binding.uploadButtonTextView.performClick()
        TestMediaProvider.waitFor { list.isFinishing }
        // The list's result is fed back to the main activity as the reply to that intent.
        shadowOf(activity).receiveResult(editor, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        val files = uploaded(pageResult())
        // Images and the video get separate tickets, the video under /review/origin.
        assertEquals(setOf(Triple("image", 2, "review"), Triple("video", 1, "/review/origin")),
            server.tickets.map { Triple(it.kind, it.count, it.path) }.toSet())
        assertEquals(listOf("image" to "image/webp", "image" to "image/webp", "video" to "video/mp4"),
            files.map { it.first to it.second }.sortedBy { it.first })
        // Bytes 4–7 of an MP4 are the ftyp box type, which shows the stored video is the MP4 file.
        assertEquals("ftyp", String(files.first { it.first == "video" }.third, 4, 4))
    }

    @Test
    fun cancelStopsTheBatch() {
        // Each upload takes 2 s, so the cancel lands while the first upload is in flight.
        server.uploadDelayMillis = 2_000
        pick(photo("a.jpg", 100, 100), photo("b.jpg", 100, 100), photo("c.jpg", 100, 100))
        TestMediaProvider.waitFor { server.received.size == 1 }
        // After mark, lastJs returning "mark" shows that no script has run since.
        mark()
        AppUtils.uploadDialog.findViewById<View>(R.id.uploadCancelText).performClick()
        // Waits 3 s, longer than one upload, so any later upload would have reached the server.
        val end = System.currentTimeMillis() + 3_000
        TestMediaProvider.waitFor { System.currentTimeMillis() > end }
        assertEquals(UploadStatus.CANCEL, activity.uploadViewModel.status.value)
        // Only the first photo arrived; the other two were never sent.
        assertEquals(1, server.received.size)
        assertEquals("mark", lastJs())
        assertTrue(!AppUtils.uploadDialog.isShowing)
    }

    @Test
    fun videoSizesAreReadBeforeTheList() {
        val wide = PickedMedia(uuid = "w", uri = TestMediaProvider.pick("wide.mp4").toString(), isImage = false, duration = 3_000L)
        val square = PickedMedia(uuid = "s", uri = TestMediaProvider.pick("short.mp4").toString(), isImage = false, duration = 3_000L)
        val intent = Intent(activity, ImageEditorListActivity::class.java).putExtra("uploadFileInfo", arrayListOf(wide, square))
        val list = Robolectric.buildActivity(ImageEditorListActivity::class.java, intent).setup().get()
        TestMediaProvider.waitFor { list.binding.contentLayout.visibility == View.VISIBLE }
        val items = list.uploadViewModel.selectedFiles
        // Sizes come from each file: 7008×16 is not vertical, and the 32×32 square clip counts as
        // vertical.
        assertEquals(listOf((7008 to 16) to false, (32 to 32) to true), items.map { it.resolution to it.isVertical })
    }

    @Test
    fun aServerErrorFailsTheBatchWithItsLabel() {
        // Every upload answers 500, so the batch ends with no files and the failure label.
        server.uploadStatus = 500
        pick(photo("a.jpg", 100, 100), photo("b.jpg", 100, 100))
        val result = pageResult()
        assertEquals(0, result.getJSONArray("uploadedFiles").length())
        assertEquals("MEDIA_UPLOAD_FAILED", result.getString("error"))
        assertEquals(UploadStatus.FAIL, activity.uploadViewModel.status.value)
    }

    @Test
    fun aTimeoutFailsTheBatchAsTimeout() {
        // An 11 s delay outlasts the upload wait, and the page is told it timed out.
        server.uploadDelayMillis = 11_000
        pick(photo("a.jpg", 100, 100))
        assertEquals("UPLOAD_TIME_OUT_ERROR", pageResult().getString("error"))
    }
}
