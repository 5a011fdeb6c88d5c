/*
 * A VideoView subclass that passes window visibility changes to its superclass only when the
 * window becomes visible. It also offers a static seek helper that picks MediaPlayerCompat on API
 * 26 and above and MediaPlayer.seekTo below that.
 */
package co.kr.garrera.android.imageselect.view;

import media.MediaPlayerCompat;

import app.imageselect.work.PlayPauseListener;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CTVideoView extends VideoView {

    public CTVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null player is ignored on every API level.
     */
    public static void seekCompat(MediaPlayer mp, int msec) {
        if (Build.VERSION.SDK_INT >= 26) {
            if (mp != null) {
                MediaPlayerCompat.seekTo(mp, msec);
            }
        } else {
            if (mp != null) {
                mp.seekTo(msec);
            }
        }
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        // INVISIBLE and GONE changes are dropped here, so the superclass never handles the window
        // being hidden.
        if (visibility == VISIBLE) {
            super.onWindowVisibilityChanged(visibility);
        }
    }

    public void setPlayPauseListener(PlayPauseListener listener) {

    }

}
