package convert

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The app's one video converter: cuts a copied video to a range and writes it to
 * getExternalFilesDir(null)/name. Progress and the outcome are posted to LiveData that the screens
 * observe; the same instance serves every screen.
 */
class ConvertSession private constructor(private val app: Application) {
    /** The list screen's outcome observer, kept so the upload clean-up can remove it. */
    var listener: Observer<Any?>? = null
    var progressObserver: Observer<Any?>? by ::listener
    /** Outcome of the last convert; null while none is pending. */
    val stateLiveData = MutableLiveData<ConvertOutcome?>()
    val completeEvent: MutableLiveData<ConvertOutcome?> get() = stateLiveData
    /** Progress of the running convert. */
    val progressEvent = MutableLiveData<UploadProgress?>()
    val progressSource: MutableLiveData<UploadProgress?> get() = progressEvent
    var task: Future<*>? = null
    var future: Future<*>? by ::task
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun convert(src: File, name: String, startMs: Long, endMs: Long, width: Int, height: Int, bitrate: Int, frameRate: Int) {
        cancel()
        val out = File(app.getExternalFilesDir(null), name)
        task = executor.submit {
            try {
                Mp4Clip.open(src) { clip ->
                    clip.trim(startMs * 1000L, endMs * 1000L, out) { progressEvent.postValue(UploadProgress(it)) }
                }
                stateLiveData.postValue(ConvertOutcome(out, null))
            } catch (e: InterruptedException) {
                out.delete()
            } catch (e: Exception) {
                out.delete()
                stateLiveData.postValue(ConvertOutcome(null, e))
            }
        }
    }

    /** Stops a running convert and forgets the last outcome and progress (main thread). */
    fun cancel() {
        task?.cancel(true)
        task = null
        stateLiveData.value = null
        progressEvent.value = null
    }

    fun release() = cancel()

    companion object {
        @Volatile private var instance: ConvertSession? = null

        /** The application's session (a new application, as each test run makes, gets its own). */
        fun getInstance(app: Application): ConvertSession =
            instance?.takeIf { it.app === app }
                ?: synchronized(this) { instance?.takeIf { it.app === app } ?: ConvertSession(app).also { instance = it } }

        fun create(app: Application): ConvertSession = getInstance(app)
    }
}
