package co.kr.garrera.android.imageselect

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.media.MediaUtils
import co.kr.garrera.android.imageselect.view.ImageEditorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** C3: the trim editor loads the picked video, keeps the range in its limits and returns the trimmed clip (113). */
@RunWith(RobolectricTestRunner::class)
class ImageEditorActivityTest {
    @Before
    fun setUp() = TestMediaProvider.install()

    private fun open(name: String, from: Long, to: Long): ImageEditorActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ImageEditorActivity::class.java)
            .putExtra("contentURI", TestMediaProvider.pick(name).toString())
            .putExtra("contentUUID", "uuid-1")
            .putExtra("timeFromPosition", from)
            .putExtra("timeToPosition", to)
        val activity = Robolectric.buildActivity(ImageEditorActivity::class.java, intent).setup().get()
        TestMediaProvider.waitFor { activity.binding.timelineRangeBar.timeTo > 0 && activity.mediaPlayer != null }
        return activity
    }

    @Test
    fun trimsTheRangeAndReturnsTheSavedClip() {
        val activity = open("long.mp4", 10_000L, 30_000L)
        val bar = activity.binding.timelineRangeBar
        assertEquals(10_000L, bar.timeFrom)
        assertEquals(30_000L, bar.timeTo)

        activity.binding.uploadTextView.performClick()
        TestMediaProvider.waitFor { activity.isFinishing }

        val result = shadowOf(activity).resultIntent
        assertEquals(113, shadowOf(activity).resultCode)
        assertEquals("uuid-1", result.getStringExtra("editedContentUUID"))
        assertEquals(20_000L, result.getLongExtra("updatedVideoDuration", 0))
        val clip = Uri.parse(result.getStringExtra("updatedVideoURI"))
        assertEquals(listOf(clip), TestMediaProvider.inserted)
        val info = MediaUtils.readVideoInfo(activity, clip)
        assertTrue("clip length ${info.duration}", info.duration in 19_000L..21_000L)
        assertEquals(32, info.width)
    }

    @Test
    fun rangeStaysBetweenTheMinimumAndMaximumLength() {
        val long = open("long.mp4", 0L, 0L).binding.timelineRangeBar
        assertEquals(0L, long.timeFrom)
        assertEquals(60_900L, long.timeTo)
        long.setRange(5_000L, 6_000L)
        assertEquals(2_100L, long.timeTo - long.timeFrom)
        long.setRange(61_000L, 62_000L)
        assertEquals(62_000L - 2_100L, long.timeFrom)

        val short = open("short.mp4", 0L, 0L).binding.timelineRangeBar
        assertEquals(0L, short.timeFrom)
        assertTrue(short.timeTo in 2_900L..3_100L)
    }

    @Test
    fun cancelDialogClosesWithoutResult() {
        val activity = open("short.mp4", 0L, 0L)
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        org.robolectric.shadows.ShadowDialog.getLatestDialog()
            .findViewById<android.view.View>(co.kr.garrera.android.R.id.dialogConfirmButton).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
