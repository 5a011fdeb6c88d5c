package co.kr.garrera.android

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Opaque black layer that, with the touch override, both hides and blocks what lies beneath.
 */
class ConsumingFrameLayout(ctx: Context) : FrameLayout(ctx) {
    init {
        setBackgroundColor(ctx.getColor(android.R.color.black))
    }
    // Swallows every touch so nothing underneath receives it
    override fun onTouchEvent(evt: MotionEvent): Boolean = true
}
