package app.imageselect.work

import android.media.MediaPlayer
import android.view.View
import androidx.core.view.updateLayoutParams
import co.kr.garrera.android.imageselect.view.ImageEditorActivity

class VideoPreparedListener(val activity: ImageEditorActivity) :
    MediaPlayer.OnPreparedListener {

    override fun onPrepared(mp: MediaPlayer?) {
        // Sizing, the initial seek and showing bottomLayout happen only on the first prepare. Later
        // prepares only re-register the listeners.
        if (activity.mediaPlayer == null) {
            val vw = mp!!.videoWidth
            val vh = mp.videoHeight
            val binding = activity.binding
            val targetWidth = binding.videoLayout.width

            if (vh > vw) {
                binding.videoView.updateLayoutParams {
                    width = vw
                    height = vh
                }

                // Portrait video is scaled by layout width over video width when the layout is
                // wider. For example, 1440/1080 gives about 1.33.
                if (targetWidth > vw) {
                    val ratio: Float = targetWidth.toFloat() / vw.toFloat()
                    binding.videoView.scaleX = ratio
                    binding.videoView.scaleY = ratio
                }
            } else {
                // For example, for 1920x1080 the ratio is about 1.78, and in a 1080 wide layout
                // the height is about 1080/1.78, which is 607.
                val ratio: Float = vw.toFloat() / vh.toFloat()
                binding.videoView.updateLayoutParams {
                    width = targetWidth
                    height = (targetWidth / ratio).toInt()
                }
            }

            binding.videoView.alpha = 1.0f

            binding.videoView.seekTo(activity.timeFromPosition.toInt())

            binding.bottomLayout.visibility = View.VISIBLE
        }

        mp!!.setOnSeekCompleteListener(SeekCompleteListener(activity))
        mp.setOnCompletionListener(PlaybackCompletionListener(activity))
        // Storing mp last makes every later prepare skip the first-time setup.
        activity.mediaPlayer = mp
    }
}
