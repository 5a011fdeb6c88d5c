package co.kr.garrera.android.imageselect

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaPlayer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import app.media.MediaUtils
import co.kr.garrera.android.imageselect.view.ImageEditorActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.WeakHashMap

/** Test stand-in for the "media" provider: picked files and the editor's saved clips, kept in a temp dir. */
class TestMediaProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = when (uri.lastPathSegment?.substringAfterLast('.')) {
        "mp4" -> "video/mp4"; "mov" -> "video/quicktime"; "jpg" -> "image/jpeg"; else -> null
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "insert.mp4"
        return Uri.parse("content://media/external/video/media/$name").also { inserted += it }
    }
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 1
    override fun delete(uri: Uri, s: String?, a: Array<out String>?): Int = if (file(uri).delete()) { deleted += uri; 1 } else 0
    /** Only DATE_MODIFIED (seconds) is known, from the file. */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
        MatrixCursor(p).apply { addRow(p!!.map { if (it == MediaStore.MediaColumns.DATE_MODIFIED) file(uri).lastModified() / 1000 else null }) }

    companion object {
        val inserted = ArrayList<Uri>()
        val deleted = ArrayList<Uri>()
        private val dir: File get() = File(RuntimeEnvironment.getApplication().cacheDir, "media").apply { mkdirs() }
        fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)

        /** Editors of earlier tests: Robolectric never pauses them, so their frame timers are stopped here. */
        private val editors = ArrayList<ImageEditorActivity>()

        fun install() {
            inserted.clear(); deleted.clear()
            editors.forEach { if (it.isTimerStarted) it.timer.cancel() }
            editors.clear()
            Robolectric.setupContentProvider(TestMediaProvider::class.java, "media")
        }

        /** A picked file: a stored test clip, or [bytes] under [name]. */
        fun pick(name: String, bytes: ByteArray? = null): Uri {
            val uri = Uri.parse("content://media/picker/$name")
            file(uri).writeBytes(bytes ?: TestMediaProvider::class.java.getResourceAsStream("/media/$name")!!.readBytes())
            return uri
        }

        /** Opens the trim editor with [intent] and waits until it has loaded the video and its player is prepared. */
        fun editor(intent: Intent): ImageEditorActivity {
            val editor = Robolectric.buildActivity(ImageEditorActivity::class.java, intent).setup().get()
            waitFor { editor.binding.timelineRangeBar.timeTo > 0 }
            prepareVideos(editor)
            return editor.also { editors += it }
        }

        private val prepared = WeakHashMap<VideoView, String>()

        /** Plays the device's video player: each VideoView of [activity] that got a new video reports it prepared, with the file's length and size. */
        fun prepareVideos(activity: Activity) {
            fun walk(view: View) {
                if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
                if (view !is VideoView) return
                val player = shadowOf(view)
                val uri = player.videoURIString ?: return
                if (prepared[view] == uri || player.onPreparedListener == null) return
                prepared[view] = uri
                val info = MediaUtils.readVideoInfo(activity, Uri.parse(uri))
                val length = info.duration.toInt()
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), ShadowMediaPlayer.MediaInfo(length, 0))
                player.setDuration(length)
                val mp = MediaPlayer().apply { setDataSource(uri); prepare() }
                ReflectionHelpers.setField(shadowOf(mp), "videoWidth", info.width)
                ReflectionHelpers.setField(shadowOf(mp), "videoHeight", info.height)
                player.onPreparedListener.onPrepared(mp)
            }
            walk(activity.window.decorView)
        }

        /** Runs the main looper (and waits for worker threads) until [done] or 20 s. */
        fun waitFor(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (!done() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
                Thread.sleep(10)
            }
        }
    }
}
