/*
 * Sends explicit broadcasts to AutoPayLiveUpdateActionReceiver and checks the effect on
 * AutoPayLiveUpdateStore and on Robolectric's notification and alarm shadows. A session is saved
 * under a reservation ref first. Then an action, DISMISS or SCHEDULED_COMMAND, arrives carrying
 * that ref and, for scheduled commands, a command name. broadcast idles the main looper so the
 * receiver has run before the asserts.
 */
package co.kr.garrera.android.liveupdate

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import autopay.liveupdate.AutoPayLiveUpdateStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoPayLiveUpdateActionReceiverTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val store = AutoPayLiveUpdateStore.getInstance(context)
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

    /**
     * Only the ref, the state and the id vary. The tests reuse that id as the notification id and
     * as the alarm's request code.
     */
    private fun session(ref: String, id: Int, state: AutoPayLiveUpdateState) = AutoPayLiveUpdateSession(
        ref, state, "Shop", "s1", "Paid", "d", null, null, null, id, 1L, null, null)

    /**
     * A null command is still put as an extra. Delivery happens on the main looper, hence the
     * idle.
     */
    private fun broadcast(action: String, ref: String, command: String? = null) {
        context.sendBroadcast(Intent(context, AutoPayLiveUpdateActionReceiver::class.java).setAction("co.kr.garrera.android.liveupdate.action.$action")
            .putExtra("co.kr.garrera.android.liveupdate.extra.RESERVATION_REF", ref)
            .putExtra("co.kr.garrera.android.liveupdate.extra.SCHEDULED_COMMAND", command))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun dismissCancelsNotificationAndAlarmAndKeepsTheExpiredState() {
        store.save(session("r1", 7, AutoPayLiveUpdateState.EXPIRED))
        context.getSystemService(NotificationManager::class.java).notify(7, android.app.Notification())
        // Built with the same component, the SCHEDULED_COMMAND action and request code 7, matching
        // the session id, so the dismiss is expected to find and cancel this alarm.
        val alarm = PendingIntent.getBroadcast(context, 7, Intent(context, AutoPayLiveUpdateActionReceiver::class.java)
            .setAction("co.kr.garrera.android.liveupdate.action.SCHEDULED_COMMAND"), PendingIntent.FLAG_IMMUTABLE)
        // Set far in the future so it is still pending when the dismiss arrives.
        context.getSystemService(AlarmManager::class.java).set(AlarmManager.RTC, 9_999_999_999L, alarm)
        broadcast("DISMISS", "r1")
        assertEquals(0, notifications.size())
        assertTrue(alarms.scheduledAlarms.isEmpty())
        val dismissed = store.getSession("r1")!!
        assertEquals(AutoPayLiveUpdateState.DISMISSED, dismissed.state)
        // The session keeps the state it had before the dismiss.
        assertEquals(AutoPayLiveUpdateState.EXPIRED, dismissed.dismissedFromState)
    }

    @Test
    fun scheduledCommandsExpireOrRemoveSessions() {
        store.save(session("r2", 8, AutoPayLiveUpdateState.PENDING))
        // PENDING_AUTO_DELETE turns a PENDING session into EXPIRED, and a following
        // CHIP_LINGER_TRANSITION removes it from the store.
        broadcast("SCHEDULED_COMMAND", "r2", "PENDING_AUTO_DELETE")
        assertEquals(AutoPayLiveUpdateState.EXPIRED, store.getSession("r2")!!.state)
        broadcast("SCHEDULED_COMMAND", "r2", "CHIP_LINGER_TRANSITION")
        assertNull(store.getSession("r2"))
        store.save(session("r3", 9, AutoPayLiveUpdateState.REQUESTED))
        // An unknown command name and a dismiss for an unknown ref must both leave r3 as it was.
        broadcast("SCHEDULED_COMMAND", "r3", "OTHER")
        broadcast("DISMISS", "unknown")
        assertEquals(AutoPayLiveUpdateState.REQUESTED, store.getSession("r3")!!.state)
    }
}
