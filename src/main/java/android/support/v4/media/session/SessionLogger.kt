package android.support.v4.media.session

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/** The app's log: logcat, plus the user id that crash reports carry. */
object SessionLogger {
    @JvmStatic
    fun log(priority: Int, tag: String, msg: String?) {
        Log.println(priority, tag, msg ?: "null")
    }

    @JvmStatic
    fun setUserId(id: String) {
        FirebaseCrashlytics.getInstance().setUserId(id)
    }
}
