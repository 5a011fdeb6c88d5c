package selection

/** The checked selection: the items to go on with, or the rule that refused them. */
data class SelectionResult(
    val items: List<SelectedItem>,
    val error: SelectionError?,
    val compatHasVideo: Boolean,
    val compatHasLong: Boolean,
) {
    val accepted: List<SelectedItem> get() = items
    /** Videos go through the editor list. */
    val openEditor: Boolean get() = compatHasVideo
}
