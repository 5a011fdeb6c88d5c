package items

/** Holds the list callback that an item action is handed to (MediaListActionHandler's last kind). */
class ItemActionHolder(val callback: Any?)
