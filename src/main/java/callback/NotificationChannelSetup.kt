package callback

/** The API 26 notification-channel step before the channel is built: nothing to prepare on this build. */
object NotificationChannelSetup {
    fun prepare() {}
}
