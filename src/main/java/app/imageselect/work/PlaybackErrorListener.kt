/*
 * Reports an error whose what code is −38 as handled, but only while the video view is not
 * playing. Every other error returns false, meaning it is not handled.
 */
package app.imageselect.work

import android.media.MediaPlayer
import co.kr.garrera.android.imageselect.view.ImageEditorActivity

class PlaybackErrorListener(val activity: ImageEditorActivity) :
    MediaPlayer.OnErrorListener {

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        val binding = activity.binding
        if (!binding.videoView.isPlaying) {
            if (what == -38) {
                return true
            }
        }
        return false
    }
}
