package media

import android.media.MediaPlayer
import androidx.annotation.RequiresApi

object MediaPlayerCompat {
    /** Seeks to the frame closest to [msec], not only to a key frame. */
    @JvmStatic
    @RequiresApi(26)
    fun seekTo(mp: MediaPlayer, msec: Int) = mp.seekTo(msec.toLong(), MediaPlayer.SEEK_CLOSEST)
}
