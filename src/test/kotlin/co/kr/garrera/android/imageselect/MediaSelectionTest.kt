/*
 * Drives mediaSelectionLoader against files served by TestMediaProvider and checks what it leaves
 * on MainActivity: either a started ImageEditorListActivity carrying the picked items, or a dialog
 * whose message text is read back. Each test builds its inputs with pick or photo, runs them
 * through select, then reads the Robolectric shadows. setUp installs the provider before the
 * activity is built. select must finish idling the main looper before any dialog or started
 * activity can be read.
 */
package co.kr.garrera.android.imageselect

import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope
import app.imageselect.model.PickedMedia
import co.kr.garrera.android.MainActivity
import co.kr.garrera.android.MediaUploadConfig
import co.kr.garrera.android.R
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import co.kr.garrera.android.mediaSelectionLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import location.LocationFix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import javax.imageio.ImageIO

/** The picker hand-off checks the selection and opens the editor list. */
@RunWith(RobolectricTestRunner::class)
class MediaSelectionTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        TestMediaProvider.install()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The loader runs on the IO dispatcher. waitFor pumps the main looper while it polls the flag,
     * for up to 20 s, and the final idle runs whatever the loader posted, such as the dialog or
     * the editor start. The last config argument is what the started intent must return as
     * callbackFunction.
     */
    private fun select(vararg uris: Uri, max: Int = 5, videoMax: Int = 2, visit: LocationFix? = null) {
        val config = MediaUploadConfig(640, "", max, videoMax, "review", true, "returnReviewPhotos")
        var done = false
        activity.lifecycleScope.launch(Dispatchers.IO) {
            mediaSelectionLoader(uris.toList(), activity, config, visit)
            done = true
        }
        TestMediaProvider.waitFor { done }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun message(): String =
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogMessageText).text.toString()

    /** A JPEG taken at [taken] (EXIF) at [lat], 127.0. */
    private fun photo(name: String, taken: String, lat: Double): Uri {
        // An 8x8 RGB image is enough for a decodable JPEG. It is written to the provider file
        // first because ExifInterface edits the file in place.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val uri = TestMediaProvider.pick(name, jpeg.toByteArray())
        ExifInterface(TestMediaProvider.file(uri)).apply {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, taken)
            setLatLong(lat, 127.0)
            saveAttributes()
        }
        return uri
    }

    @Test
    fun photosAndVideoOpenTheEditorListWithTheVisitRecommendation() {
        // Parsed with the same pattern as the EXIF tag written by photo, so takenTime can be
        // compared in milliseconds.
        val taken = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2026:05:01 12:30:00")!!.time
        val near = photo("near.jpg", "2026:05:01 12:30:00", 37.5001) // ~11 m away
        // 0.01 degrees of latitude is about 1.1 km, so this photo is far from the visit, while the
        // other is about 11 m from it.
        val far = photo("far.jpg", "2026:05:01 12:30:00", 37.51)
        // The visit fix is stamped one hour (3,600,000 ms) before the photos were taken.
        select(near, far, TestMediaProvider.pick("short.mp4"), visit = LocationFix(37.5, 127.0, 100, taken - 3_600_000L))

        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ImageEditorListActivity::class.java.name, started.component!!.className)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = started.getSerializableExtra("uploadFileInfo") as ArrayList<PickedMedia>
        assertEquals(listOf(false, false, true), items.map { it.isVideo })
        // Only the two photos are compared: both are recommended, with nearbyCode 1 for the near
        // one and 2 for the far one.
        assertEquals(listOf(true to 1, true to 2), items.take(2).map { it.recommend to it.nearbyCode })
        assertEquals(taken, items[0].takenTime)
        // TestMediaProvider reports DATE_MODIFIED in whole seconds, so the expected value drops
        // the milliseconds; for example, 12,345 ms becomes 12,000.
        assertEquals(TestMediaProvider.file(near).lastModified() / 1000 * 1000, items[0].modifiedTime)
        assertEquals(3_000L, items[2].duration)
        assertEquals("returnReviewPhotos", started.getStringExtra("callbackFunction"))
    }

    @Test
    fun selectionRulesRefuseWithAMessage() {
        val short = TestMediaProvider.pick("short.mp4")
        // Two items against a maximum of 1. The photo's single byte is not a valid JPEG, yet the
        // count message is the one expected.
        select(short, TestMediaProvider.pick("photo.jpg", byteArrayOf(1)), max = 1)
        assertTrue(message().contains("최대 1개"))
        // Two videos against a video maximum of 1.
        select(short, TestMediaProvider.pick("long.mp4"), videoMax = 1)
        assertTrue(message().contains("최대 1개의 동영상"))
        // Each stored clip is expected to trip a different rule, which the asserted fragment of
        // the dialog text identifies.
        select(TestMediaProvider.pick("tiny.mp4"))
        assertTrue(message().contains("2초 미만"))
        select(TestMediaProvider.pick("wide.mp4"))
        assertTrue(message().contains("고해상도"))
        // 64 bytes of the value 7 form no playable video, so the unplayable message is expected.
        select(TestMediaProvider.pick("broken.mp4", ByteArray(64) { 7 }))
        assertTrue(message().contains("정상 재생"))
        // Clears the dialog record so the null check below sees only the outcome of the last
        // selection.
        ShadowDialog.reset()
        // A .mov of 64 zero bytes is expected to end with neither a dialog nor a started editor.
        select(TestMediaProvider.pick("clip.mov", ByteArray(64)))
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
