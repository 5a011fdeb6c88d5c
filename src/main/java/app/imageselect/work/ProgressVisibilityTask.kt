package app.imageselect.work

import android.net.Uri
import android.view.View
import androidx.lifecycle.lifecycleScope
import co.kr.garrera.android.imageselect.view.ImageEditorActivity
import dispatch.RunnableTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

/**
 * Waits 100 ms, then replaces the view model's pending task with a new one for [uri]
 * on [Dispatchers.IO]. While that work is still running, `loadingLayout` is shown, and
 * it is hidden again in the `finally` even if the work fails or is cancelled.
 */
internal class ProgressVisibilityTask(
    private val activity: ImageEditorActivity,
    private val uri: Uri
) {
    suspend fun run() {
        delay(100)
        val job = activity.lifecycleScope.async(Dispatchers.IO) {
            with(activity.viewModel) {
                // Cancelling the earlier task first means only the newest URI's work is left in
                // the view model.
                pendingTask?.cancel(true)
                pendingTask =
                    executor.submit(RunnableTask(this, 7, uri))
            }
        }
        // If the work already finished, loadingLayout is never shown, so no flicker. await still
        // rethrows any failure.
        if (job.isActive) {
            try {
                activity.binding.loadingLayout.visibility = View.VISIBLE
                job.await()
            } finally {
                activity.binding.loadingLayout.visibility = View.GONE
            }
        } else {
            job.await()
        }
    }
}
