/*
 * Waits 200 ms, then shows the constraint and relative containers of the activity's binding.
 */
package co.kr.garrera.android

import android.view.View
import kotlinx.coroutines.delay

suspend fun delayedShowLayouts200(activity: MainActivity) {
    delay(200)
    val binding = activity.viewBinding
    binding.constraintContainer.visibility = View.VISIBLE
    binding.relativeContainer.visibility = View.VISIBLE
}
