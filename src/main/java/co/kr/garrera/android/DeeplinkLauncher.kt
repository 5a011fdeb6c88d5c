/*
 * Receives deep links through the Adjust listener callback and reopens them in MainActivity, and
 * separately reports whether the user allows app notifications. The deep link path casts the
 * context given at construction to CtApplication, so that is the context it expects.
 */
package co.kr.garrera.android

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.adjust.sdk.OnDeeplinkResponseListener

class DeeplinkLauncher(private val context: Context) : OnDeeplinkResponseListener {
    /**
     * Returns false when notifications are off app-wide. On Android O and later it also returns
     * false if any channel has importance NONE; for example, two channels with one blocked gives
     * false. Older versions return true.
     */
    fun allChannelsEnabled(): Boolean {
        val nm = NotificationManagerCompat.from(context)
        if (!nm.areNotificationsEnabled()) return false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channels = NotificationManagerCompat.from(context).notificationChannels
            return channels.none { it.importance == NotificationManager.IMPORTANCE_NONE }
        }

        return true
    }

    constructor(ctx: CtApplication) : this(ctx as Context)

    companion object {
        // Volatile so a value assigned on one thread is seen by reads on other threads.
        @Volatile
        var instance: DeeplinkLauncher? = null
    }

    override fun launchReceivedDeeplink(
        uri: Uri,
    ): Boolean {
        // The context must be a CtApplication; this cast sits outside the try, so a mismatch is
        // not caught here.
        val app = context as CtApplication
        try {
            val intent =
                Intent(app.applicationContext, MainActivity::class.java).apply {
                    data = uri
                    action = Intent.ACTION_VIEW
                    // NEW_TASK is needed because the start is made from the application rather
                    // than from an activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("showSplash", false)
                }
            // The current activity, if any, is closed so the new MainActivity replaces it.
            app.currentActivity?.finish()
            app.startActivity(intent)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        // Returns true on both paths, including after a caught ClassNotFoundException.
        return true
    }
}
