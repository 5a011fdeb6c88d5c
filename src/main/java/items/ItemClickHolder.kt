package items

/** Holds the list callback that an item click is handed to (MediaListActionHandler kind 2). */
class ItemClickHolder(val callback: Any?)
