package notification

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** The app's access to the notification manager. */
class NotificationPoster(context: Context) {
    val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
}
