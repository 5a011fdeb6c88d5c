package app.imageselect.work

import android.media.MediaPlayer
import androidx.lifecycle.lifecycleScope
import co.kr.garrera.android.imageselect.view.CTVideoView
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import app.imageselect.model.PickedMedia
import kotlin.jvm.internal.Ref

/**
 * On prepare, seeks to the item's start position and starts the preview; the end
 * position falls back to the item's duration when it is unset.
 */
class PreviewPreparedListener(
    private val item: PickedMedia,
    private val activity: ImageEditorListActivity,
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        val startPos = item.startPosition
        // An end position of 0 means unset, so playback runs to the item's full duration.
        val endPos = item.endPosition.let {
            if (it == 0L) item.duration else it
        }
        val videoView = activity.binding.previewVideoView

        // Seeking before start() makes the preview begin at the range start instead of 0.
        CTVideoView.seekCompat(mp, startPos.toInt())
        activity.binding.previewVideoView.start()
        // These coroutines touch views, so they run on Main and end with the activity's lifecycle.
        val syncJob = activity.lifecycleScope.async(Dispatchers.Main) {
            PreviewSizeAdjuster(item, activity)
        }
        activity.lifecycleScope.launch(Dispatchers.Main) {
            PreviewLauncher(syncJob, activity)
        }

        // The job is stored in previewLoopJob so the activity can cancel it (next preview, onStop).
        activity.previewLoopJob = activity.lifecycleScope.launch {
            videoSeekLoop(Ref.ObjectRef<CTVideoView>().also { it.element = videoView }, Ref.LongRef().also { it.element = endPos }, Ref.LongRef().also { it.element = startPos })
        }
    }
}
