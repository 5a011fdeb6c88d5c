/*
 * Tests the video trim editor on top of TestMediaProvider, which installs a fake media source
 * before each test and supplies the picked files, the editor instance and a record of inserted
 * clips. Each test opens the editor with a content URI, a UUID and an optional from/to range. It
 * then checks one of these: the range bar, the layout of the video view, the save-error path, the
 * result intent of a save, or the cancel dialog.
 */
package co.kr.garrera.android.imageselect

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import app.media.MediaUtils
import app.media.VideoInfo
import co.kr.garrera.android.R
import co.kr.garrera.android.imageselect.view.ImageEditorActivity
import convert.ConvertResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The trim editor loads the picked video, keeps the range in its limits and returns the trimmed clip (113). */
@RunWith(RobolectricTestRunner::class)
class ImageEditorActivityTest {
    @Before
    fun setUp() = TestMediaProvider.install()

    /**
     * Zero for both positions is the default; the long.mp4 and short.mp4 cases below show that it
     * opens on the whole file.
     */
    private fun open(name: String, from: Long = 0L, to: Long = 0L): ImageEditorActivity =
        TestMediaProvider.editor(Intent(RuntimeEnvironment.getApplication(), ImageEditorActivity::class.java)
            .putExtra("contentURI", TestMediaProvider.pick(name).toString())
            .putExtra("contentUUID", "uuid-1")
            .putExtra("timeFromPosition", from)
            .putExtra("timeToPosition", to))

    @Test
    fun trimsTheRangeAndReturnsTheSavedClip() {
        val activity = open("long.mp4", 10_000L, 30_000L)
        val bar = activity.binding.timelineRangeBar
        // The passed positions become the starting range unchanged.
        assertEquals(10_000L to 30_000L, bar.timeFrom to bar.timeTo)

        activity.binding.uploadTextView.performClick()
        // Saving finishes off the main thread, so the test polls until the activity finishes.
        TestMediaProvider.waitFor { activity.isFinishing }

        val result = shadowOf(activity).resultIntent
        assertEquals(113, shadowOf(activity).resultCode)
        assertEquals("uuid-1", result.getStringExtra("editedContentUUID"))
        // A range of 10 s to 30 s gives 30,000 - 10,000 = 20,000 ms, and the saved clip must be
        // the only insert into the media store.
        assertEquals(20_000L, result.getLongExtra("updatedVideoDuration", 0))
        val clip = Uri.parse(result.getStringExtra("updatedVideoURI"))
        assertEquals(listOf(clip), TestMediaProvider.inserted)
        // computed from the input: the 20 one-second frames from 10 s on
        assertEquals(VideoInfo(20_000L, 32, 32), MediaUtils.readVideoInfo(activity, clip))
    }

    @Test
    fun aSquareVideoFillsTheWidthAtItsAspectRatio() {
        val b = open("short.mp4").binding
        // For a square clip, the view's height equals the layout width, which keeps a 1:1 ratio.
        assertEquals(b.videoLayout.width to b.videoLayout.width, b.videoView.layoutParams.let { it.width to it.height })
    }

    @Test
    fun aLoadWithoutAFileShowsTheSaveError() {
        val activity = open("short.mp4")
        val crashes = ArrayList<Throwable>()
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        // Uncaught exceptions on the main thread are collected instead of failing the run. This
        // lets the test check that a result without a file brings up the toast and no crash. The
        // previous handler is restored after idling.
        main.setUncaughtExceptionHandler { _, e -> crashes += e }
        activity.viewModel.resultSink.accept(ConvertResult(true))
        shadowOf(Looper.getMainLooper()).idle()
        main.uncaughtExceptionHandler = handler
        assertEquals(activity.getString(R.string.editor_video_save_error), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun rangeStaysBetweenTheMinimumAndMaximumLength() {
        val long = open("long.mp4").binding.timelineRangeBar
        assertEquals(0L to 60_900L, long.timeFrom to long.timeTo)
        long.setRange(5_000L, 6_000L)
        // Asking for 5,000 to 6,000 ms widens the span to the 2,100 ms the test expects as the
        // minimum. Asking for 61,000 to 62,000 ms keeps the end and pulls the start back to 62,000
        // - 2,100 = 59,900.
        assertEquals(2_100L, long.timeTo - long.timeFrom)
        long.setRange(61_000L, 62_000L)
        assertEquals(62_000L - 2_100L, long.timeFrom)

        val short = open("short.mp4").binding.timelineRangeBar
        assertEquals(0L to 3_000L, short.timeFrom to short.timeTo)
    }

    @Test
    fun cancelDialogClosesWithoutResult() {
        val activity = open("short.mp4")
        // Back opens a confirm dialog instead of finishing; confirming it finishes with
        // RESULT_CANCELED.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogConfirmButton).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
