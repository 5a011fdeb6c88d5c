/*
 * Shows a message dialog whose only view is a button. The dialog goes into a shared holder after
 * show(), where the button's listener, made earlier, can reach it.
 */
package callback

import android.app.Dialog
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import co.kr.garrera.android.ExitDialogClickListener
import co.kr.garrera.android.MainActivity
import co.kr.garrera.android.R
import kotlin.jvm.internal.Ref

/** Shows the fatal-error dialog; its one button closes the app (ExitDialogClickListener). */
class FatalErrorRunnable(
    val activity: MainActivity,
    val host: MainActivity,
    val kind: Int,
    val cancelable: Boolean,
) : Runnable {
    override fun run() {
        // Skips the dialog once the activity is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return
        // Empty until show() returns, so the listener can only read it at click time.
        val dialogHolder = Ref.ObjectRef<Dialog>()
        val button = Button(host)
        button.setText(R.string.fatal_error_button)
        button.setOnClickListener(ExitDialogClickListener(activity, dialogHolder))
        dialogHolder.element = AlertDialog.Builder(host)
            .setMessage(R.string.fatal_error_message)
            .setView(button)
            .setCancelable(cancelable)
            .show()
    }
}
