package analytics

import android.os.Bundle
import co.kr.garrera.android.CtApplication
import com.google.firebase.analytics.FirebaseAnalytics

/** The screens' event log: Firebase Analytics events with their parameter bundle. */
class AnalyticsTracker private constructor() {

    @JvmField
    val client = Client()

    class Client {
        /** Logs event [name] with [bundle]; the second and last arguments are unused. */
        fun logEvent(bundle: Bundle?, unused: Any?, name: String, flag: Boolean) {
            FirebaseAnalytics.getInstance(CtApplication.instance()).logEvent(name, bundle)
        }
    }

    companion object {
        @JvmField
        val instance = AnalyticsTracker()

        @JvmStatic
        fun getInstance(): AnalyticsTracker = instance
    }
}
