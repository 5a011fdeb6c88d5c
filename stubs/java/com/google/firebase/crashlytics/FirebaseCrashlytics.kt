// Stand-in for Firebase Crashlytics (served, but it starts only as a component of the default FirebaseApp that the
// merged manifest registers, with the project's google-services values; neither is here): reports go to logcat.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    private var userId = ""

    /** Logs a non-fatal report with the user id it would carry. */
    fun recordException(throwable: Throwable) {
        Log.e("Crashlytics", "non-fatal (user $userId): $throwable")
    }

    fun setUserId(identifier: String) {
        userId = identifier
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
