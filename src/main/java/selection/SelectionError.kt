/*
 * The refusal reasons that SelectionResult carries in its error field.
 */
package selection

/** Why a selection was refused. */
enum class SelectionError {
    FILE_COUNT_EXCEEDED,
    VIDEO_COUNT_EXCEEDED,
    VIDEO_CORRUPTED,
    VIDEO_TOO_SHORT,
    VIDEO_HIGH_RESOLUTION,
    GIF_IMAGE_SKIPPED,
    FILE_SIZE_EXCEEDED,
    VIDEO_DURATION_EXCEEDED,
}
