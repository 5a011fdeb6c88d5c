package app.imageselect.work

import co.kr.garrera.android.imageselect.view.CTVideoView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** Keeps the trimmed-clip preview looping: near the pause mark, playback restarts from the seek mark. */
suspend fun videoSeekLoop(
    videoRef: Ref.ObjectRef<CTVideoView>,
    pauseAtMsRef: Ref.LongRef,
    seekToMsRef: Ref.LongRef
) {
    // Runs until the coroutine is cancelled; delay is the cancellation point.
    while (true) {
        // The 300 ms lead equals the poll interval, so the mark is not overrun by a whole tick.
        // Example: pause at 5000, position 4750 gives 5050, so playback restarts.
        if (videoRef.element.currentPosition + 300 >= pauseAtMsRef.element) {
            videoRef.element.pause()
            videoRef.element.seekTo(seekToMsRef.element.toInt())
            videoRef.element.start()
        }
        delay(300)
    }
}
