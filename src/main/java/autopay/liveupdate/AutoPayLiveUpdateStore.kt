/*
 * Keeps sessions as Gson JSON strings in a private SharedPreferences file, keyed by
 * reservationRef, so saving the same reservationRef overwrites.
 */
package autopay.liveupdate

import android.content.Context
import co.kr.garrera.android.AppGlobals
import co.kr.garrera.android.liveupdate.AutoPayLiveUpdateSession

/** The stored live-update sessions, one JSON entry per reservationRef. */
class AutoPayLiveUpdateStore private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("auto_pay_live_update", Context.MODE_PRIVATE)

    /**
     * Returns null when no entry exists for the key.
     */
    fun getSession(reservationRef: String): AutoPayLiveUpdateSession? =
        prefs.getString(reservationRef, null)?.let { AppGlobals.gson.fromJson(it, AutoPayLiveUpdateSession::class.java) }

    fun save(session: AutoPayLiveUpdateSession) {
        // apply() updates memory at once and writes to disk in the background.
        prefs.edit().putString(session.reservationRef, AppGlobals.gson.toJson(session)).apply()
    }

    fun remove(reservationRef: String) {
        prefs.edit().remove(reservationRef).apply()
    }

    companion object {
        @Volatile
        private var instance: AutoPayLiveUpdateStore? = null

        /**
         * Keeping the application context means no Activity is held by the singleton.
         */
        @JvmStatic
        fun getInstance(context: Context): AutoPayLiveUpdateStore =
            instance ?: synchronized(this) { instance ?: AutoPayLiveUpdateStore(context.applicationContext).also { instance = it } }
    }
}
