package callback

import android.os.Build
import android.view.Window
import android.view.WindowInsets

/** Hides the status bar while the splash shows (API 30+; revealSplash shows it again). */
class SystemBarsRunnable(val kind: Int, val window: Window) : Runnable {
    override fun run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        }
    }
}
