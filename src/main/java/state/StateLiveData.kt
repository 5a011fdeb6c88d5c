package state

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** A view model value over a MutableStateFlow: read and set as value from any thread, collected as a Flow. */
class StateLiveData<T>(private val state: MutableStateFlow<T>) : Flow<T> by state {
    var value: T
        get() = state.value
        set(value) {
            state.value = value
        }
}
