/*
 * Drives the splash screen's state from ExoPlayer events for a video banner. The first rendered
 * frame moves the activity to PLAYING and hides the thumbnail. The end of playback marks it
 * COMPLETE, stamps the cache entry and dismisses the splash. Errors are handed to
 * onSplashMediaFailed. Every callback acts only while the activity renders a VIDEO banner, and
 * returns early once the state is KEY_VISUAL_FALLBACK or COMPLETE, so a late event cannot undo a
 * fallback or a finished run. Size changes lay out the container only until playerPrepared is set.
 */
package co.kr.garrera.android

import android.util.Log
import android.view.View
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.cache.ContentMetadataMutations
import androidx.media3.exoplayer.ExoPlayer
import splash.BannerItem
import splash.BannerType
import splash.ImageType
import splash.SplashVideoCacheHolder

class SplashPlayerListener(
    private val activity: MainActivity,
    private val holder: BannerItem,
    private val player: ExoPlayer,
    private val mediaUrl: String
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED && activity.renderMode == BannerType.VIDEO) {
            // Guards against a repeated ENDED event or an end after fallback, so the completion
            // steps below run at most once per activity state.
            if (activity.splashState == PlayerState.KEY_VISUAL_FALLBACK || activity.splashState == PlayerState.COMPLETE) return
            activity.splashState = PlayerState.COMPLETE
            activity.videoDone.set(true)

            // Mark cache file with timestamp on full play
            val url = mediaUrl
            // Only URLs whose path, with the query removed and case ignored, ends in .mp4 get a
            // timestamp; for example clip.MP4?v=2 becomes clip.mp4 and qualifies, while an HLS
            // playlist does not.
            if (url.substringBefore("?").lowercase().endsWith(".mp4")) {
                SplashVideoCacheHolder.cache?.let { cache ->
                    try {
                        val meta = cache.getContentMetadata(url)
                        // The timestamp is written only when absent, so replays keep the first
                        // full-play time; it is stored as the 8 big-endian bytes that
                        // ByteBuffer.putLong produces.
                        if (meta.get("custom_cachedAt", null as ByteArray?) == null) {
                            cache.applyContentMetadataMutations(url, ContentMetadataMutations().set("custom_cachedAt", java.nio.ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array()))
                        }
                    } catch (e: Exception) {
                        // A metadata failure is only logged; the player is still released and the
                        // splash dismissal still runs.
                        Log.w("SplashVideoCache", "Failed to mark cachedAt for $url", e)
                    }
                }
            }

            // The player is released before the activity is asked to dismiss the splash.
            activity.releasePlayer()
            activity.dismissSplashIfReady()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        if (activity.renderMode == BannerType.VIDEO) {
            val state = activity.splashState
            if (state == PlayerState.KEY_VISUAL_FALLBACK || state == PlayerState.COMPLETE) return

            // Corrupted cache file cleanup
            if (error.errorCode == PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE || error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
                try {
                    // Only read-position-out-of-range and file-not-found errors drop this URL's
                    // cached resource, so the next play fetches it again; other error codes leave
                    // the cache as it is.
                    SplashVideoCacheHolder.cache?.removeResource(mediaUrl)
                } catch (e: Exception) {
                    Log.w("SplashVideoCache", "Failed to remove cache entry: $mediaUrl", e)
                }
            }

            // Every error reaches this call, whether or not the cache entry was removed, and is
            // reported with the player's error code name.
            activity.onSplashMediaFailed(holder, ImageType.VIDEO, "player error ${error.errorCodeName}")
        }
    }

    override fun onRenderedFirstFrame() {
        if (activity.renderMode == BannerType.VIDEO) {
            if (activity.splashState == PlayerState.KEY_VISUAL_FALLBACK || activity.splashState == PlayerState.COMPLETE) return
            activity.splashState = PlayerState.PLAYING
            // playerPrepared is the flag videoLoadTimeoutAction checks after its delay; it also
            // stops onVideoSizeChanged from re-laying out the container.
            activity.playerPrepared = true
            activity.playerJob?.cancel()

            activity.viewBinding.thumbnailImage.visibility = View.INVISIBLE
            activity.startKeyVisualJob()
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (activity.renderMode == BannerType.VIDEO && !activity.playerPrepared) {
            if (activity.splashState == PlayerState.KEY_VISUAL_FALLBACK || activity.splashState == PlayerState.COMPLETE) return
            // A size of 0 by 0, as reported before dimensions are known, is ignored.
            if (videoSize.width > 0 && videoSize.height > 0) {
                // The value returned by layoutVideoContainer is passed on as the gradient's
                // ratioH, together with the banner's top-gradient flag.
                val ratioH = activity.layoutVideoContainer(videoSize.width, videoSize.height)
                activity.layoutGradient(ratioH, activity.videoBackgroundColor, holder.drawsTopGradient)
            }
        }
    }
}
