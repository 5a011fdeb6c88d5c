/*
 * Pulls evenly spaced frames from a video file on a worker thread, scales each frame to the
 * thumbnail size and publishes it. On the UI thread, each published bitmap is appended to the
 * view's thumbnails list and the view is redrawn.
 */
package thumbnail

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import co.kr.garrera.android.imageselect.util.videoConverter.VideoThumbnailsView

/** Loads [count] frames spread over the video at [path] into the strip of [view]. */
@Suppress("DEPRECATION")
class ThumbnailLoader(
    private val view: VideoThumbnailsView,
    private val path: String,
    private val thumbWidth: Float,
    private val thumbHeight: Float,
    private val count: Int,
) : AsyncTask<Void, Bitmap, Void?>() {
    @Deprecated("AsyncTask")
    override fun doInBackground(vararg params: Void?): Void? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            // The metadata duration is in milliseconds and getFrameAtTime takes microseconds,
            // hence the × 1000; if the key is missing the duration is 0 and every frame is asked
            // for at time 0.
            val durationUs = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L) * 1000L
            for (i in 0 until count) {
                if (isCancelled) break
                // Frame i is taken at i/count of the length, so a 10 s clip with count 5 gives 0,
                // 2, 4, 6 and 8 s; null frames are skipped, so fewer than count may arrive.
                val frame = retriever.getFrameAtTime(i * durationUs / count, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: continue
                // coerceAtLeast(1) keeps createScaledBitmap from getting a zero size, which it
                // rejects.
                publishProgress(Bitmap.createScaledBitmap(frame, thumbWidth.toInt().coerceAtLeast(1), thumbHeight.toInt().coerceAtLeast(1), true))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            retriever.release()
        }
        return null
    }

    @Deprecated("AsyncTask")
    override fun onProgressUpdate(vararg values: Bitmap) {
        // Bitmaps that arrive after cancel are dropped.
        if (isCancelled) return
        view.thumbnails?.addAll(values)
        view.invalidate()
    }
}
