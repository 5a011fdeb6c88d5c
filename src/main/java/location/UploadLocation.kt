package location

/** MainActivity's name for the shop-visit position handed to the media selection. */
typealias UploadLocation = LocationFix
