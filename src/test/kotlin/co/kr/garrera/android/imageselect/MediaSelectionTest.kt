package co.kr.garrera.android.imageselect

import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.imageselect.model.MediaItem2
import co.kr.garrera.android.MainActivity
import co.kr.garrera.android.MediaUploadConfig
import co.kr.garrera.android.R
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import co.kr.garrera.android.mediaSelectionLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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

/** C1: the picker hand-off checks the selection and opens the editor list. */
@RunWith(RobolectricTestRunner::class)
class MediaSelectionTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        TestMediaProvider.install()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun select(vararg uris: Uri, max: Int = 5, videoMax: Int = 2) {
        val config = MediaUploadConfig(640, "", max, videoMax, "review", true, "returnReviewPhotos")
        var done = false
        activity.lifecycleScope.launch(Dispatchers.IO) {
            mediaSelectionLoader(uris.toList(), activity, config, null)
            done = true
        }
        TestMediaProvider.waitFor { done }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun message(): String =
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogMessageText).text.toString()

    @Test
    fun photoAndVideoOpenTheEditorList() {
        select(TestMediaProvider.pick("photo.jpg", byteArrayOf(1, 2, 3)), TestMediaProvider.pick("short.mp4"))
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ImageEditorListActivity::class.java.name, started.component!!.className)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = started.getSerializableExtra("uploadFileInfo") as ArrayList<MediaItem2>
        assertEquals(listOf(false, true), items.map { it.isVideo })
        assertTrue(items[1].duration in 2_900L..3_100L)
        assertEquals("returnReviewPhotos", started.getStringExtra("callbackFunction"))
    }

    @Test
    fun selectionRulesRefuseWithAMessage() {
        val short = TestMediaProvider.pick("short.mp4")
        select(short, TestMediaProvider.pick("photo.jpg", byteArrayOf(1)), max = 1)
        assertTrue(message().contains("최대 1개"))
        select(short, TestMediaProvider.pick("long.mp4"), videoMax = 1)
        assertTrue(message().contains("최대 1개의 동영상"))
        select(TestMediaProvider.pick("tiny.mp4"))
        assertTrue(message().contains("2초 미만"))
        select(TestMediaProvider.pick("wide.mp4"))
        assertTrue(message().contains("고해상도"))
        select(TestMediaProvider.pick("broken.mp4", ByteArray(64) { 7 }))
        assertTrue(message().contains("정상 재생"))
        ShadowDialog.reset()
        select(TestMediaProvider.pick("clip.mov", ByteArray(64)))
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
