/*
 * Builds AlertDialogs from custom layouts. showDialog lets the caller set the left label and
 * showConfirmDialog the right one; both go through show, which fills the two-button layout and
 * dismisses the dialog before reporting the choice to the callback. showAlertDialog fills the
 * one-button layout, whose button only dismisses; showMessage is its cancelable form. build
 * creates the dialog around the inflated view and makes the window background transparent.
 */
package dialog

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import co.kr.garrera.android.R

/** The app's dialogs: two buttons answering true/false, and a one-button message. */
object DialogUtils {
    /** Title, message, [cancelText] on the left (false) and "confirm" on the right (true). */
    fun showDialog(activity: Activity, title: String, message: String, cancelText: String, callback: (Boolean) -> Any?) =
        show(activity, title, message, cancelText, activity.getString(R.string.confirm), callback)

    /** Like [showDialog], with [confirmText] on the right (true) button and "cancel" on the left. */
    fun showConfirmDialog(activity: Activity, title: String, message: String, confirmText: String, callback: (Boolean) -> Any?) =
        show(activity, title, message, activity.getString(R.string.cancel), confirmText, callback)

    /**
     * The two-button dialog is always cancelable. Closing it with back or an outside tap calls the
     * callback with neither true nor false.
     */
    private fun show(activity: Activity, title: String, message: String, left: String, right: String, callback: (Boolean) -> Any?) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_title_two_button, null, false)
        val dialog = build(activity, view, true)
        view.findViewById<TextView>(R.id.dialogTitleText).text = title
        view.findViewById<TextView>(R.id.dialogMessageText).text = message
        view.findViewById<TextView>(R.id.dialogCancelButton).apply { text = left }.setOnClickListener {
            dialog.dismiss()
            callback(false)
        }
        view.findViewById<TextView>(R.id.dialogConfirmButton).apply { text = right }.setOnClickListener {
            dialog.dismiss()
            callback(true)
        }
        dialog.show()
    }

    /**
     * The dialog has no callback, so the caller cannot tell when it closes; cancelable decides
     * whether back or an outside tap can close it.
     */
    fun showAlertDialog(activity: Activity, message: String, cancelable: Boolean) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_no_title_one_button, null, false)
        val dialog = build(activity, view, cancelable)
        view.findViewById<TextView>(R.id.dialogMessageText).text = message
        view.findViewById<View>(R.id.dialogConfirmButton).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    fun showMessage(activity: Activity, message: String) = showAlertDialog(activity, message, true)

    private fun build(activity: Activity, view: View, cancelable: Boolean): AlertDialog =
        AlertDialog.Builder(activity).setView(view).setCancelable(cancelable).create().apply {
            // ColorDrawable(0) is fully transparent, so only the inflated view's own background
            // shows.
            window?.setBackgroundDrawable(ColorDrawable(0))
        }
}
