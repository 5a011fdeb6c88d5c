package app.imageselect.work

import androidx.lifecycle.Observer

/**
 * [Observer] that forwards each value to [callback]; two observers wrapping the same
 * callback are equal.
 */
class CallbackObserver(private val callback: (Any?) -> Any?) : Observer<Any?> {
    override fun onChanged(value: Any?) { callback(value) }
    /**
     * Equality by callback lets a new wrapper match an observer already registered with the same
     * lambda.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is CallbackObserver && callback == other.callback
    override fun hashCode(): Int = callback.hashCode()
}
