package app.eldania

import com.amplitude.android.plugins.AndroidLifecyclePlugin
import kotlin.jvm.internal.Lambda

// A no-argument function over the lifecycle plugin, selected by caseIndex.
class LifecyclePluginThunk(
    val plugin: AndroidLifecyclePlugin,
    val caseIndex: Int
) : Lambda<Any?>(0), () -> Any? {

    /**
     * Every index other than 0 returns the same value, and index 0 reads one field of it.
     */
    override fun invoke(): Any? = when (caseIndex) {
        0 -> run {
            plugin.i().c
        }
        1 -> run {
            plugin.i()
        }
        else -> run {
            plugin.i()
        }
    }
}
