package app.imageupload

/** State of an upload batch (ImageSelectViewModel.status). */
enum class UploadStatus { IDLE, UPLOADING, COMPLETE, CANCEL, FAIL }
