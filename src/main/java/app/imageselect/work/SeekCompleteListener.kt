/*
 * When a seek finishes while the activity's playing flag is set, this starts the player and calls
 * setPlayButtonVisible(true). Otherwise nothing happens.
 */
package app.imageselect.work

import android.media.MediaPlayer
import co.kr.garrera.android.imageselect.view.ImageEditorActivity

class SeekCompleteListener(val activity: ImageEditorActivity) :
    MediaPlayer.OnSeekCompleteListener {

    override fun onSeekComplete(mp: MediaPlayer?) {
        if (activity.playing) {
            mp!!.start()
            activity.setPlayButtonVisible(true)
        }
    }
}
