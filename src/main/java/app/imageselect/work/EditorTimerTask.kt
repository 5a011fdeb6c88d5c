package app.imageselect.work

import co.kr.garrera.android.imageselect.view.ImageEditorActivity
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity
import androidx.appcompat.app.AppCompatActivity
import java.util.TimerTask

/**
 * Timer task that, depending on [kind], either reloads the frames of an
 * [ImageEditorActivity] or resets the upload progress of an [ImageEditorListActivity].
 */
internal class EditorTimerTask(
    private val target: AppCompatActivity,
    private val kind: Int
) : TimerTask() {
    override fun run() {
        when (kind) {
            // Both reload kinds run the same code.
            KIND_FRAME_RELOAD -> {
                val client = target as ImageEditorActivity
                client.loadFrames()
            }
            KIND_INIT_RELOAD -> {
                val client = target as ImageEditorActivity
                client.loadFrames()
            }
            else -> {
                // Any kind other than 0 or 1 needs an ImageEditorListActivity target. Another
                // target type makes this cast throw ClassCastException.
                val client = target as ImageEditorListActivity
                client.uploadViewModel.updateProgress(true, 0)
            }
        }
    }

    companion object {
        const val KIND_FRAME_RELOAD = 0
        const val KIND_INIT_RELOAD = 1
    }
}
