package app.imageupload

import java.util.ArrayList
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Parallel runner for the image/log/db upload and the no-compress upload.
 * Waits until both have finished.
 */
internal class ParallelUploadJob(
    private val session: ImageSelectViewModel,
    private val name: String,
    private val files: ArrayList<String>,
    private val files2: ArrayList<String>
) {
    suspend fun run() {
        // Returns only after both uploads end; if one throws, the other is cancelled and the
        // exception is rethrown.
        coroutineScope {
            val job1 = async {
                SendFilesTask(session, name, files)()
            }
            val job2 = async {
                SendFilesTaskNoCompress(session, name, files2)()
            }
            listOf(job1, job2).awaitAll()
        }
    }
}
