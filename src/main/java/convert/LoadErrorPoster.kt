package convert

import android.util.Log

/** Reports, on the main thread, that a picked video could not be loaded. */
class LoadErrorPoster(private val error: Throwable, private val kind: Int) : Runnable {
    override fun run() {
        Log.e("ConvertViewModel", "video load failed ($kind)", error)
    }
}
