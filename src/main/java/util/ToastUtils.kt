/*
 * Shows a message as a short-duration toast on the given context.
 */
package util

import android.content.Context
import android.widget.Toast

/** Short toasts. */
object ToastUtils {
    fun show(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
