/*
 * Carries a resize length, upload counts, an upload path, a video flag, a callback name and
 * uploaded items, which start empty but may become null.
 */
package co.kr.garrera.android

import java.util.ArrayList

class MediaUploadConfig(
    val resize_pixel_length: Int,
    val thumb_option_name: String,
    val file_upload_max_cnt: Int,
    val video_upload_max_cnt: Int,
    val file_upload_path: String,
    val isIncludeVideos: Boolean,
    val callback_function: String,
    var uploaded_medias: ArrayList<UploadedMedia>? = ArrayList()
)
