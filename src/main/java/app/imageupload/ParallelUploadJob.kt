/*
 * Runs the compressed and the uncompressed upload for the same name side by side, each with its
 * own file list. run returns only after both started upload jobs have been joined.
 */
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
    private val noCompressFiles: ArrayList<String>
) {
    suspend fun run() {
        // Inside coroutineScope, a failure in either async cancels the other one and is rethrown
        // from run.
        coroutineScope {
            val compressJob = async {
                SendFilesTask(session, name, files)()
            }
            val noCompressJob = async {
                SendFilesTaskNoCompress(session, name, noCompressFiles)()
            }
            listOf(compressJob, noCompressJob).awaitAll()
        }
    }
}
