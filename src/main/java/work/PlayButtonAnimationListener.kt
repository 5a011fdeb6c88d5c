package work

import android.view.animation.Animation

/** The trim editor's play-button fade needs no callbacks. */
class PlayButtonAnimationListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
}
