package callback

import android.view.ViewTreeObserver
import co.kr.garrera.android.MainActivity

/** Runs [callback] once, before the window's first frame is drawn. */
class PreDrawCallback(val activity: MainActivity, val callback: () -> Unit) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        activity.window.decorView.viewTreeObserver.removeOnPreDrawListener(this)
        callback()
        return true
    }
}
