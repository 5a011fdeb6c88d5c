package click

import android.os.SystemClock
import android.view.View

object ClickUtils {
    /** Runs [action] on a click, ignoring clicks that follow the last one within 500 ms. */
    fun setOnThrottledClickListener(view: View, action: (View) -> Any?) {
        var last = -1L
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (last < 0L || now - last >= 500L) {
                last = now
                action(it)
            }
        }
    }
}
