package unnamed

import co.kr.garrera.android.MainActivity

// Single-argument lambdas: ignored logout result, a MainActivity flag read, sequence iterator,
// identity and null test.
class MiscFunction1(val arity: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (arity) {
            // The logout result, including any error, is ignored.
            0 -> {
            }

            1 -> {
                // The value is only read; the call still returns Unit.
                MainActivity.DEFAULT_FLAG
            }

            2 -> {
                @Suppress("UNCHECKED_CAST") return (p1 as kotlin.sequences.Sequence<*>).iterator()
            }

            3 -> {
                return p1
            }

            else -> {
                // Returns a Boolean, so this arity acts as a null test.
                return (p1 == null)
            }
        }
        return kotlin.Unit
    }
}
