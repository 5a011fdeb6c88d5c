/*
 * Wraps an inflated one-button dialog layout, looking up its title, message and confirm views once
 * when built, so callers reach them as properties.
 */
package bindings

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import co.kr.garrera.android.R

/** Binding of dialog_title_one_button: a title, a message and one confirm button. */
class ImageDeleteDialogBinding(private val rootView: View) : ViewBinding {
    val titleText: TextView = rootView.findViewById(R.id.dialogTitleText)
    val messageText: TextView = rootView.findViewById(R.id.dialogMessageText)
    val confirmButton: TextView = rootView.findViewById(R.id.dialogConfirmButton)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * With a null parent, the layout_ attributes on the layout's root are ignored; the caller
         * places the root in its dialog.
         */
        fun inflate(inflater: LayoutInflater) =
            ImageDeleteDialogBinding(inflater.inflate(R.layout.dialog_title_one_button, null, false))
    }
}
