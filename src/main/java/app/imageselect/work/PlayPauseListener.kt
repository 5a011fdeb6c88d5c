package app.imageselect.work

/** Listener type of CTVideoView.setPlayPauseListener (which keeps none). */
fun interface PlayPauseListener {
    fun onPlayPause(playing: Boolean)
}
