package picker

/** Why the picker does not open. */
enum class PickError { FILE_COUNT_EXCEEDED }

/** How the photo picker opens: how many items, single or multiple choice, or why not at all. */
data class PickPlan(val maxItems: Int, val singleSelect: Boolean, val error: PickError?)
