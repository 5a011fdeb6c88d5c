/*
 * When playback reaches the end, this clears the playing flag, calls setPlayButtonVisible(false)
 * and moves the timeline position back to the range start.
 */
package app.imageselect.work

import android.media.MediaPlayer
import co.kr.garrera.android.imageselect.view.ImageEditorActivity

class PlaybackCompletionListener(val activity: ImageEditorActivity) :
    MediaPlayer.OnCompletionListener {

    override fun onCompletion(mp: MediaPlayer?) {
        activity.playing = false
        activity.setPlayButtonVisible(false)
        activity.binding.timelineRangeBar.position = activity.binding.timelineRangeBar.timeFrom
    }
}
