/*
 * Adapts Glide's drawable cross-fade into a TransitionFactory, so a request given this factory
 * fades its image in over durationMillis.
 */
package transition

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.request.transition.TransitionFactory

/** Glide cross-fade of [durationMillis] for splash images. */
class FadeTransitionFactory(val durationMillis: Int, val flags: Int) : TransitionFactory<Drawable> {
    /**
     * Built once per factory and reused for every request.
     */
    private val crossFade = DrawableCrossFadeFactory.Builder(durationMillis).build()

    /**
     * Glide's own factory decides from the data source and isFirstResource whether to fade or show
     * the image at once.
     */
    override fun build(dataSource: DataSource, isFirstResource: Boolean): Transition<Drawable> =
        crossFade.build(dataSource, isFirstResource)
}
