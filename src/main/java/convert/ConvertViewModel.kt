/*
 * Copies a content URI's video into a temporary cache file and returns that file with its duration
 * as a ConvertResult. A result handed to resultSink goes two ways: the convertResult StateFlow
 * keeps the latest one, and an unbounded channel, read as resultFlow, delivers each one once.
 * Completion events take the same channel route through postEvent to eventFlow. Clearing the view
 * model shuts down its single-thread executor.
 */
package convert

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.media.MediaUtils
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.function.Consumer

/** Loads a picked video for the editors: copies it into the cache and reads its length. */
class ConvertViewModel(application: Application) : AndroidViewModel(application) {
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    var convertTask: Future<*>? = null
    var pendingTask: Future<*>? by ::convertTask
    val state = MutableLiveData<ConvertState>()
    val convertResult = MutableStateFlow(ConvertResult())
    val mutableConvertResult: MutableStateFlow<ConvertResult> get() = convertResult
    /** When the save of the trimmed clip started (analytics loadingTime). */
    val startTime = MutableStateFlow(0L)
    val loadingStart: MutableStateFlow<Long> get() = startTime
    /**
     * UNLIMITED capacity means trySend from resultSink and postEvent never suspends and never
     * drops an item for lack of space.
     */
    private val results = Channel<ConvertResult>(Channel.UNLIMITED)
    private val events = Channel<ConvertCompleteEvent>(Channel.UNLIMITED)
    /**
     * receiveAsFlow gives each element to only one collector, so two collectors would split the
     * items between them.
     */
    val resultFlow = results.receiveAsFlow()
    val eventFlow = events.receiveAsFlow()
    val resultSink = Consumer<ConvertResult> {
        convertResult.value = it
        results.trySend(it)
    }

    /** Copies [uri] to a cache file (run on [executor]). */
    fun convert(uri: Uri): ConvertResult {
        val app = getApplication<Application>()
        val file = File.createTempFile("convert_", ".mp4", app.cacheDir)
        // The !! throws a NullPointerException when the resolver returns no stream for the URI.
        app.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return ConvertResult(true, file, MediaUtils.readVideoInfo(app, Uri.fromFile(file)).duration)
    }

    fun postEvent(event: ConvertCompleteEvent) {
        events.trySend(event)
    }

    override fun onCleared() {
        // shutdownNow interrupts a task that is still running.
        executor.shutdownNow()
    }
}
