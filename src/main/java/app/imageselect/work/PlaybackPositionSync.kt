package app.imageselect.work

import co.kr.garrera.android.imageselect.view.ImageEditorActivity

/**
 * Pauses playback once the end of the selected range is reached, otherwise follows the
 * player position, and keeps the time labels in sync.
 */
internal class PlaybackPositionSync(
    private val activity: ImageEditorActivity
) {
    fun run() {
        val binding = activity.binding
        when {
            // With no media player the position counts as 0, so this pause check reduces to timeTo
            // <= 0.
            binding.videoView.isPlaying &&
                binding.timelineRangeBar.timeTo <= (activity.mediaPlayer?.currentPosition?.toLong() ?: 0L) ->
                activity.pausePlayback()
            binding.videoView.isPlaying -> binding.timelineRangeBar.position =
                activity.mediaPlayer?.currentPosition?.toLong() ?: 0L
        }
        val current = binding.timelineRangeBar.position
        val endTime = binding.timelineRangeBar.timeTo
        val startTime = binding.timelineRangeBar.timeFrom
        // Times are relative to the range start. With from 2000, to 5000 and position 3000, this
        // shows 1000 and the range length 3000.
        binding.positionText.text =
            formatTime(current - startTime)
        binding.rangeText.text =
            formatTime(endTime - startTime)
    }

    /** m:ss, e.g. 65_000 ms gives 1:05. */
    private fun formatTime(ms: Long): String = String.format("%d:%02d", ms / 60_000, ms / 1000 % 60)
}
