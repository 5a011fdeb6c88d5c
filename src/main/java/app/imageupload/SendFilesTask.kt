package app.imageupload

import java.util.ArrayList

/**
 * Image/log/db upload task.
 * Starts the upload and waits for its job to finish.
 */
internal class SendFilesTask(
    private val session: ImageSelectViewModel,
    private val name: String,
    private val files: ArrayList<String>
) {
    suspend operator fun invoke() {
        // The final false is the flag the no-compress task sets to true; join waits for the job to
        // finish.
        ImageSelectViewModel.startUpload(session, name, files, false).join()
    }
}
