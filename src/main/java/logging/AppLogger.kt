package logging

import android.util.Log

/** Debug log lines of the app under the tag "CtApp". */
object AppLogger {
    fun i(msg: String) {
        Log.i("CtApp", msg)
    }

    fun debug(msg: String) {
        Log.d("CtApp", msg)
    }
}
