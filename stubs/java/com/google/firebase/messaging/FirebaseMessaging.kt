// Stand-in for Firebase Cloud Messaging (served, but it starts only as a component of the default FirebaseApp that
// the merged manifest registers, and a token needs Google's servers): no push token is available.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

class FirebaseMessaging private constructor() {
    /** The FCM registration token: always fails with SERVICE_NOT_AVAILABLE here. */
    val token: Task<String>
        get() = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
