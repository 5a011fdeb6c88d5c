/*
 * Robolectric tests of CallbackDispatcher's range bar and editor result paths, plus the AppsFlyer
 * deep link path. Each test builds the real activity, drives it with touches or delivered results,
 * and checks state on the activity and its view model. TestMediaProvider hands out content URIs
 * for named media files and records the ones deleted. Its waitFor polls until the background
 * loading finishes, and only then do the assertions run.
 */
package app.dispatch2

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import androidx.activity.result.ActivityResult
import app.imageselect.model.PickedMedia
import app.media.MediaUtils
import co.kr.garrera.android.AppGlobals
import co.kr.garrera.android.CtApplication
import co.kr.garrera.android.MainActivity
import co.kr.garrera.android.imageselect.TestMediaProvider
import co.kr.garrera.android.imageselect.view.ImageEditorActivity
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Kinds 16 and 17 (range bar -> trim editor, editor result -> list item) and AppsFlyer's deferred deep link. */
@RunWith(RobolectricTestRunner::class)
class CallbackDispatcherTest {
    /**
     * Installs the media provider before each test, so pick returns URIs the activities can open.
     */
    @Before
    fun setUp() = TestMediaProvider.install()

    /**
     * Sends one touch at x, with y fixed at 10 inside the 50-pixel-high bar laid out below.
     */
    private fun touch(view: android.view.View, action: Int, x: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, 10f, 0))

    @Test
    fun rangeBarReportsPositionAndModeToTheEditor() {
        // The editor reads the clip from contentURI and keeps contentUUID for its result.
        val intent = Intent(RuntimeEnvironment.getApplication(), ImageEditorActivity::class.java)
            .putExtra("contentURI", TestMediaProvider.pick("long.mp4").toString())
            .putExtra("contentUUID", "uuid-1")
        val editor = Robolectric.buildActivity(ImageEditorActivity::class.java, intent).setup().get()
        val bar = editor.binding.timelineRangeBar
        // Until the clip's duration loads, timeTo is 0 and there is no range to drag.
        TestMediaProvider.waitFor { bar.timeTo > 0 }
        // A fixed 1000-pixel width makes the touch positions meaningful: x 0 is on the start
        // handle and x 500 is inside the range.
        bar.layout(0, 0, 1000, 50)

        touch(bar, MotionEvent.ACTION_DOWN, 0f) // on the start handle: mode 2
        touch(bar, MotionEvent.ACTION_MOVE, 100f)
        assertEquals(2, editor.timelineMode)
        // Dragging the start handle right moves timeFrom off zero.
        assertTrue(bar.timeFrom > 0L)
        assertEquals(bar.timeFrom, bar.position) // the editor snaps the position to the range start
        touch(bar, MotionEvent.ACTION_UP, 100f)
        // Lifting the finger resets the mode to 0.
        assertEquals(0, editor.timelineMode)

        touch(bar, MotionEvent.ACTION_DOWN, 500f) // inside the range: mode 1 moves the position
        assertEquals(1, editor.timelineMode)
        // In mode 1 the position follows the touch, which lies after the moved start and no later
        // than the end.
        assertTrue(bar.position in bar.timeFrom + 1..bar.timeTo)
    }

    @Test
    fun editorResultReplacesTheTrimmedItem() {
        val old = TestMediaProvider.pick("short.mp4")
        // The item is already marked edited, so its URI is a file the editor made, and the
        // replacement is expected to delete it.
        val video = PickedMedia(uuid = "v", uri = old.toString(), isImage = false, duration = 3_000L, edited = true)
        val intent = Intent(RuntimeEnvironment.getApplication(), ImageEditorListActivity::class.java)
            .putExtra("uploadFileInfo", arrayListOf(video))
        val list = Robolectric.buildActivity(ImageEditorListActivity::class.java, intent).setup().get()
        // Waits for the list to load the passed item into its view model.
        TestMediaProvider.waitFor { list.uploadViewModel.selectedFiles.isNotEmpty() }
        val clip = TestMediaProvider.pick("tiny.mp4")
        // The reply the editor returns: the new clip, the uuid of the item it edited, the new
        // duration and the trim bounds.
        val result = Intent().putExtra("updatedVideoURI", clip.toString()).putExtra("editedContentUUID", "v")
            .putExtra("updatedVideoDuration", 2_000L).putExtra("timeFromPosition", 1_000L).putExtra("timeToPosition", 3_000L)

        // Clicks edit, checks that ImageEditorActivity was started, delivers the reply with the
        // given result code, then drains the main looper so the result is applied.
        fun edit(code: Int) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS) // past the click throttle
            list.binding.editButtonLinearLayout.performClick()
            val started = shadowOf(list).nextStartedActivityForResult
            assertEquals(ImageEditorActivity::class.java.name, started.intent.component?.className)
            shadowOf(list).receiveResult(started.intent, code, result)
            shadowOf(Looper.getMainLooper()).idle()
        }

        edit(Activity.RESULT_OK) // only 113 changes the list
        // RESULT_OK left the item untouched.
        assertEquals("v", list.uploadViewModel.selectedFiles.single().uuid)

        edit(113)
        val item = list.uploadViewModel.selectedFiles.single()
        assertNotEquals("v", item.uuid) // a fresh id makes the upload send the edited file again
        assertEquals(clip.toString(), item.uri)
        // The item's upload URL is cleared.
        assertEquals("", item.uploadUrl)
        assertEquals(2_000L, item.duration)
        assertEquals(1_000L to 3_000L, item.trimStart to item.trimEnd)
        assertTrue(item.edited)
        // The resolution must match the new clip's size as MediaUtils measures it.
        val info = MediaUtils.readVideoInfo(list, clip)
        assertEquals(info.width to info.height, item.resolution)
        assertEquals(listOf(old), TestMediaProvider.deleted) // the earlier edited file is removed

        // no updated URI: the item gets an empty one (the list's adapter then refuses to draw it, so no idle here)
        CallbackDispatcher(17, list).onActivityResult(ActivityResult(113, Intent().putExtra("editedContentUUID", item.uuid)))
        // Even with the URI missing, the item is still replaced rather than kept as it was.
        assertEquals("", list.uploadViewModel.selectedFiles.single().uri)
    }

    @Test
    fun deferredAppsFlyerLinkReopensTheMainScreenDirectOnesAreOnlyLogged() {
        val app = RuntimeEnvironment.getApplication() as CtApplication
        // A plain activity set as the application's current activity; its finishing shows that the
        // deferred path ran.
        val current = Robolectric.buildActivity(Activity::class.java).setup().get()
        app.currentActivity = current
        // Builds a found result through DeepLink's non-public JSONObject constructor, with path
        // /event, the given is_deferred flag and an extra parameter c of "9".
        fun found(deferred: Boolean) = DeepLinkResult(
            DeepLink::class.java.getDeclaredConstructor(JSONObject::class.java).apply { isAccessible = true }
                .newInstance(JSONObject().put("deep_link_value", "/event").put("is_deferred", deferred).put("c", "9")),
            null,
        )

        // A direct link starts nothing and leaves the current activity running.
        CallbackDispatcher(0, app).onDeepLinking(found(false))
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(current.isFinishing)

        CallbackDispatcher(0, app).onDeepLinking(found(true))
        // A deferred link starts MainActivity on the default domain, with the link's path and
        // extra parameters carried in the URI.
        val reopen = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, reopen.component?.className)
        assertEquals(AppGlobals.defaultDomain, reopen.data?.host)
        assertEquals("/event", reopen.data?.path)
        assertEquals("9", reopen.data?.getQueryParameter("c"))
        // The default of true would fail this check unless the extra is actually set to false.
        assertFalse(reopen.getBooleanExtra("showSplash", true))
        assertTrue(current.isFinishing)
    }
}
