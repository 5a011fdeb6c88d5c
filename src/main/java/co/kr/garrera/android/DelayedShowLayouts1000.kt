/*
 * Waits one second, then shows the constraint and relative containers of the activity's binding.
 */
package co.kr.garrera.android

import android.view.View
import kotlinx.coroutines.delay

suspend fun delayedShowLayouts1000(activity: MainActivity) {
    delay(1000)
    val binding = activity.viewBinding
    binding.constraintContainer.visibility = View.VISIBLE
    binding.relativeContainer.visibility = View.VISIBLE
}
