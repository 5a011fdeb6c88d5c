/*
 * Handles broadcast actions for auto-pay live update sessions, keyed by a reservation reference
 * extra. A dismiss action looks up the stored session under SessionUpdater.lock, cancels its
 * notification and alarm by notificationId, and saves it as DISMISSED. A scheduled-command action
 * passes the reference to removeSession or expire, depending on the command string. Each broadcast
 * builds a fresh SessionUpdater from the application context through getAutoPayManager.
 */
package co.kr.garrera.android.liveupdate

import app.liveactivity.AutoPayLiveUpdateNotifier
import autopay.liveupdate.AlarmScheduler
import autopay.liveupdate.AutoPayLiveUpdateStore
import autopay.liveupdate.SessionUpdater
import notification.NotificationPoster
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class AutoPayLiveUpdateActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("LiveUpdateReceiver", "onReceive action=${intent.action} isDebug=false")
        val reservationRef = intent.getStringExtra("co.kr.garrera.android.liveupdate.extra.RESERVATION_REF")

        when (intent.action) {
            "co.kr.garrera.android.liveupdate.action.DISMISS" -> {
                // A missing reference ends the broadcast with no effect, and the scheduled-command
                // branch does the same.
                val ref = reservationRef ?: return
                val manager = getAutoPayManager(context)
                // Holding SessionUpdater.lock makes the read, cancel and save one step for any
                // other code that locks on it. If no session is found, the method returns, the
                // lock is released and nothing changes.
                synchronized(SessionUpdater.lock) {
                    val session = manager.store.getSession(ref) ?: return
                    NotificationPoster(manager.notifier.context).notificationManager.cancel(null, session.notificationId)
                    manager.alarmScheduler.cancel(session.notificationId)
                    // Only an expired session remembers the state it was dismissed from
                    manager.store.save(
                        session.copy(
                            state = AutoPayLiveUpdateState.DISMISSED,
                            dismissedAt = System.currentTimeMillis(),
                            dismissedFromState = if (session.state == AutoPayLiveUpdateState.EXPIRED) session.state else null
                        )
                    )
                }
            }
            "co.kr.garrera.android.liveupdate.action.SCHEDULED_COMMAND" -> {
                val ref = reservationRef ?: return
                val command = intent.getStringExtra("co.kr.garrera.android.liveupdate.extra.SCHEDULED_COMMAND")
                val manager = getAutoPayManager(context)
                // Any other command, or a missing one, is ignored.
                if(command == "CHIP_LINGER_TRANSITION") {
                    manager.removeSession(ref)
                } else if(command == "PENDING_AUTO_DELETE") {
                    manager.expire(ref)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun getAutoPayManager(context: Context): SessionUpdater {
            // Using the application context keeps the store, notifier and scheduler from holding
            // the receiver's short-lived context.
            val applicationContext = context.applicationContext
            val store = AutoPayLiveUpdateStore.getInstance(applicationContext)
            val notifier = AutoPayLiveUpdateNotifier(applicationContext)
            val alarmScheduler = AlarmScheduler(applicationContext, 0)
            return SessionUpdater(store, notifier, alarmScheduler)
        }
    }
}
