package unnamed

import co.kr.garrera.android.MainActivity

// Single-argument lambdas: ignored logout result, a MainActivity flag read, sequence iterator,
// identity and null test.
class KakaoLogoutCallback(val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            // The logout result, including any error, is ignored.
            0 -> {
            }

            1 -> {
                // The value is only read; the call still returns Unit.
                MainActivity.DEFAULT_FLAG
            }

            2 -> {
                @Suppress("UNCHECKED_CAST") return (value as kotlin.sequences.Sequence<*>).iterator()
            }

            3 -> {
                return value
            }

            else -> {
                // Returns a Boolean, so this kind acts as a null test.
                return (value == null)
            }
        }
        return kotlin.Unit
    }
}
