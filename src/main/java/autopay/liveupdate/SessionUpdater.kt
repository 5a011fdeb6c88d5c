package autopay.liveupdate

import app.liveactivity.AutoPayLiveUpdateNotifier
import co.kr.garrera.android.liveupdate.AutoPayLiveUpdateState
import notification.NotificationPoster

/** Changes stored live-update sessions together with their notification and alarm, under [lock]. */
class SessionUpdater(
    val store: AutoPayLiveUpdateStore,
    val notifier: AutoPayLiveUpdateNotifier,
    val alarmScheduler: AlarmScheduler,
) {
    /** Removes the session with its notification and alarm. */
    fun removeSession(reservationRef: String) {
        synchronized(lock) {
            val session = store.getSession(reservationRef) ?: return
            NotificationPoster(notifier.context).notificationManager.cancel(null, session.notificationId)
            alarmScheduler.cancel(session.notificationId)
            store.remove(reservationRef)
        }
    }

    /** Marks the session EXPIRED and shows it so. */
    fun expire(reservationRef: String) {
        synchronized(lock) {
            val session = store.getSession(reservationRef) ?: return
            val expired = session.copy(state = AutoPayLiveUpdateState.EXPIRED)
            store.save(expired)
            notifier.show(expired)
        }
    }

    companion object {
        @JvmField
        val lock = Any()
    }
}
