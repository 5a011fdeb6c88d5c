/*
 * Posts one notification per session on a single channel. The title falls back to the shop name,
 * and the state's name is the sub text. Posting with a null tag and notificationId means showing a
 * session again replaces its earlier notification.
 */
package app.liveactivity

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import co.kr.garrera.android.liveupdate.AutoPayLiveUpdateSession
import notification.NotificationPoster

/** Posts the auto-pay live-update notification of a session (id = the session's notificationId). */
class AutoPayLiveUpdateNotifier(val context: Context) {

    fun show(session: AutoPayLiveUpdateSession) {
        val manager = NotificationPoster(context).notificationManager
        // Notification channels exist only from API 26. Creating a channel with an id that already
        // exists does not make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Auto-pay", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(session.title ?: session.shopName)
            .setContentText(session.description)
            .setSubText(session.state.name)
            .build()
        try {
            // SessionUpdater.removeSession cancels with this same null tag and id.
            manager.notify(null, session.notificationId, notification)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS not granted: nothing is shown.
        }
    }

    companion object {
        const val CHANNEL_ID = "auto_pay_live_update"
    }
}
