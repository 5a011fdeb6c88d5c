package app.imageupload

import android.app.Application
import android.net.Uri
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/** Streams a video from its URI as the request body; a length of -1 sends it chunked. */
class VideoRequestBody(
    private val app: Application,
    private val uri: Uri,
    private val length: Long
) : RequestBody() {
    override fun contentType(): MediaType = "video/mp4".toMediaType()

    override fun contentLength(): Long = length

    override fun writeTo(sink: BufferedSink) {
        app.contentResolver.openInputStream(uri)!!.source().use { sink.writeAll(it) }
    }
}
