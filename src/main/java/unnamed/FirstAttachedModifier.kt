/*
 * Scans the modifier list in order and returns the first entry whose coordinates are attached, or
 * null when none are or the list is empty.
 */
package unnamed

// Finds the first modifier whose coordinates are attached.
class FirstAttachedModifier(val modifiers: List<androidx.compose.ui.layout.ModifierInfo>) : () -> androidx.compose.ui.layout.ModifierInfo? {
    override fun invoke(): androidx.compose.ui.layout.ModifierInfo? {
        for (element in modifiers) {
            if (element.coordinates.isAttached) {
                return element
            }
        }

        return null
    }
}
