/*
 * Cancels the broadcast alarm of one session, if one is pending.
 */
package autopay.liveupdate

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import co.kr.garrera.android.liveupdate.AutoPayLiveUpdateActionReceiver

/** The alarms that deliver a session's SCHEDULED_COMMAND to AutoPayLiveUpdateActionReceiver (request code = notificationId). */
class AlarmScheduler(val context: Context, val mode: Int) {

    fun cancel(notificationId: Int) {
        val intent = Intent(context, AutoPayLiveUpdateActionReceiver::class.java)
            .setAction("co.kr.garrera.android.liveupdate.action.SCHEDULED_COMMAND")
        // FLAG_NO_CREATE returns null when no PendingIntent matches this request code, action and
        // component, so there is nothing to cancel.
        val pending = PendingIntent.getBroadcast(context, notificationId, intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) ?: return
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending)
        // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup finds none.
        pending.cancel()
    }
}
