package unnamed

import androidx.compose.ui.layout.boundsInWindow
import logging.Logger

// Resolves the window bounds of Compose layout nodes.
class LayoutNodeBounds(val logger: Logger) {
    /** Extracts the modifier info from a lazy-initialized value. **/
    @Suppress("UNCHECKED_CAST")
    private fun unwrapModifierInfo(value: Lazy<androidx.compose.ui.layout.ModifierInfo?>) = value.value

    /**
     * Extracts bounds information from a LayoutNode.
     *
     * @param node The LayoutNode to extract bounds from.
     * @return The bounds in window coordinates, or null if bounds cannot be determined.
     */
    fun findBoundsInWindow(node: androidx.compose.ui.node.LayoutNode): androidx.compose.ui.geometry.Rect? {
        return try {
            val modifierInfo = node.modifierInfo
            // The full scan in the lazy runs only when the first modifier is missing or detached.
            val initial = modifierInfo.firstOrNull()?.takeIf { it.coordinates.isAttached }
            val lazy = lazy<androidx.compose.ui.layout.ModifierInfo?>(FirstAttachedModifier(modifierInfo))
            val attached = initial ?: run {
                unwrapModifierInfo(lazy)
            }
            // With no attached modifier, the node's own coordinates are used.
            val coordinates = attached?.coordinates
            (coordinates ?: node.coordinates).boundsInWindow()
        } catch (throwable: Exception) {
            // Any exception here becomes null, so callers see it as unknown bounds.
            logger.log("Could not fetch position for LayoutNode")
            null
        }
    }

    /** Checks whether the node's window bounds contain the specified point. **/
    fun containsPoint(node: androidx.compose.ui.node.LayoutNode, point: kotlin.Pair<Number, Number>): Boolean {
        // Unknown bounds count as not containing the point.
        val bounds = findBoundsInWindow(node)
            ?: return false

        // Rect.contains includes the left and top edges but not right and bottom: Rect(0, 0, 10,
        // 10) contains (0, 0) but not (10, 5).
        return bounds.contains(androidx.compose.ui.geometry.Offset(point.component1()
            .toFloat(), point.component2().toFloat()))
    }
}
