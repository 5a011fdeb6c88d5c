package callback

import androidx.activity.OnBackPressedCallback
import co.kr.garrera.android.MainActivity

/** The main screen's back button (kind 4): handled by its BackPressHelper. */
class BackPressedHandler(val activity: MainActivity, val kind: Int) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        activity.backPressHandler?.onBackPressed()
    }
}
