package app.imageupload

import java.util.ArrayList

/**
 * No-compress image/log/db upload task.
 * Starts the upload and waits for its job to finish.
 */
internal class SendFilesTaskNoCompress(
    private val session: ImageSelectViewModel,
    private val name: String,
    private val files: ArrayList<String>
) {
    suspend operator fun invoke() {
        // True is the no-compress flag; join suspends until the started job finishes.
        ImageSelectViewModel.startUpload(session, name, files, true).join()
    }
}
