/*
 * Handles the video editor's callbacks. Branch 3 readies the editor once the source is loaded: it
 * sets the timeline range, points the video view at the view model's file, schedules a repeating
 * EditorTimerTask and registers listeners, one of which later fills activity.mediaPlayer. Branch
 * 4, the done click, trims the timeline range and hands it to videoConverter. Branch 0 saves a
 * produced file to MediaStore and finishes with code 113, branch 1 forwards upload percent, branch
 * 2 finishes as cancelled, and any other index toggles playback. All branches share state only
 * through the activity's binding, timeline range, mediaPlayer, playing flag and videoConverter.
 */
package app.imageselect.work

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import app.dispatch2.CallbackDispatcher
import app.ui.AppUtils
import co.kr.garrera.android.R
import co.kr.garrera.android.imageselect.view.ImageEditorActivity
import convert.ConvertOutcome
import convert.ConvertResult
import convert.UploadProgress
import co.kr.garrera.android.imageselect.view.CTVideoView
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer

/**
 * One invokable serves several callbacks, and caseIndex picks the branch. Each branch casts arg to
 * its own type, so a caseIndex paired with the wrong argument throws ClassCastException.
 */
class EditorActionCallback(
    val activity: ImageEditorActivity,
    val caseIndex: Int
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        when (caseIndex) {
            0 -> {
                // A null outcome, or one with neither file nor error, does nothing and returns
                // Unit.
                val outcome = arg as ConvertOutcome?
                if (outcome?.file != null) {
                    val file = outcome.file
                    val name = file.name
                    // The whole file is read into memory before the MediaStore entry is created.
                    val fileBytes = file.readBytes()
                    activity.pausePlayback()
                    val values = ContentValues()
                    // RELATIVE_PATH puts the entry under the shared Movies/Video folder.
                    values.put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_MOVIES + "/Video"
                    )
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    // IS_PENDING 1 hides the new entry from other apps until its bytes are
                    // written. It is cleared again further down.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1)
                    val uri = activity.contentResolver.insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        values
                    )
                    val pfd = activity.contentResolver.openFileDescriptor(uri!!, "w", null)
                    val fos = FileOutputStream(pfd!!.fileDescriptor)
                    // The finally closes both the descriptor and the stream even when the write
                    // throws. The exception still propagates, so the IS_PENDING update runs only
                    // after a complete write.
                    try {
                        fos.write(fileBytes)
                    } finally {
                        pfd.close()
                        fos.close()
                    }
                    // Clearing the values first means the update sends only IS_PENDING, not the
                    // path, name and type again.
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    activity.contentResolver.update(uri, values, null, null)
                    activity.videoConverter?.cancel()
                    // Ids 2 and 3 make the dialog call progressSendLog and cancelConversion
                    // on this activity.
                    AppUtils.showUploadDialog(
                        activity,
                        false,
                        null,
                        ActivityFunctionReference(
                            0, activity, ImageEditorActivity::class.java,
                            "progressSendLog", "progressSendLog()V", 0, 2
                        ),
                        ActivityFunctionReference(
                            0, activity, ImageEditorActivity::class.java,
                            "cancelConversion", "cancelConversion()V", 0, 3
                        ))
                    // The duration extra is timeTo minus timeFrom. For example, a range of 3000 to
                    // 15000 gives 12000.
                    val resultData = Intent()
                    resultData.putExtra("updatedVideoURI", uri.toString())
                    resultData.putExtra(
                        "updatedVideoDuration",
                        activity.binding.timelineRangeBar.timeTo
                                - activity.binding.timelineRangeBar.timeFrom
                    )
                    resultData.putExtra("editedContentUUID", activity.contentUUID)
                    resultData.putExtra("timeFromPosition", activity.binding.timelineRangeBar.timeFrom)
                    resultData.putExtra("timeToPosition", activity.binding.timelineRangeBar.timeTo)
                    // setResult comes before finish so that the caller receives this intent.
                    activity.setResult(113, resultData)
                    activity.finish()
                } else if (outcome?.error != null) {
                    // On error the activity stays open. It shows the save error, stops the
                    // converter and shows the dialog with ids 0 and 1.
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.editor_video_save_error),
                        Toast.LENGTH_SHORT
                    ).show()
                    activity.videoConverter?.cancel()
                    AppUtils.showUploadDialog(
                        activity,
                        false,
                        null,
                        ActivityFunctionReference(
                            0, activity, ImageEditorActivity::class.java,
                            "progressSendLog", "progressSendLog()V", 0, 0
                        ),
                        ActivityFunctionReference(
                            0, activity, ImageEditorActivity::class.java,
                            "cancelConversion", "cancelConversion()V", 0, 1
                        ))
                }
                return Unit
            }

            1 -> {
                val progress = arg as UploadProgress?
                if (progress != null && progress.percent >= 0) {
                    AppUtils.updateUploadProgress(activity, progress.percent)
                }
                return Unit
            }

            2 -> {
                // A null arg throws here. False leaves the activity open.
                val cancelled = arg as Boolean
                if (cancelled) {
                    activity.setResult(Activity.RESULT_CANCELED)
                    activity.finish()
                }
                return Unit
            }

            3 -> {
                // This is a non-null cast, so a null arg throws.
                val result = arg as ConvertResult
                // A failed result changes nothing, and a result without a file only shows the
                // save error.
                if (result.isSuccess) {
                    // The converter is cancelled before the file check, so it also stops when the
                    // save error is shown.
                    activity.videoConverter?.cancel()
                    if (result.file == null) {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.editor_video_save_error),
                            Toast.LENGTH_SHORT
                        ).show()
                        return Unit
                    }
                    AppUtils.enterImmersiveMode(activity)
                    val filePath = result.file!!
                    // Integer division truncates. For example, a duration of 61500 is logged as
                    // 61.
                    activity.logEvent("editMovie_view", (result.duration / 1000).toInt())
                    val binding = activity.binding
                    binding.thumbnailsView.setVideoFile(filePath.absolutePath)
                    binding.timelineRangeBar.setDuration(result.duration)
                    // The bar allows a selected span between 2100 and 60900.
                    binding.timelineRangeBar.setMinRange(2100L)
                    binding.timelineRangeBar.setMaxRange(60900L)
                    // The initial end is the smaller of 60999 and the duration. A 30000 video
                    // gives 0 to 30000, and a 120000 video gives 0 to 60999.
                    val initialTo = 60999L.coerceAtMost(result.duration)
                    binding.timelineRangeBar.setRange(0L, initialTo)
                    // A nonzero saved timeToPosition replaces that range with the saved start and
                    // end. Otherwise the same default range is set again.
                    if (activity.timeToPosition != 0L) {
                        binding.timelineRangeBar.setRange(
                            activity.timeFromPosition,
                            activity.timeToPosition
                        )
                    } else {
                        binding.timelineRangeBar.setRange(0L, 60999L.coerceAtMost(result.duration))
                    }
                    binding.timelineRangeBar.setCallback(
                        CallbackDispatcher(
                            16,
                            activity
                        )
                    )
                    // The URI comes from the view model's current result, not from result.file. It
                    // is null when that result has no file.
                    val videoUri = activity.viewModel.mutableConvertResult.value.file?.let { f ->
                        Uri.fromFile(f)
                    }
                    binding.videoView.setVideoURI(videoUri)
                    // The timer is not a daemon. It first runs after 100 and then every 50, about
                    // twenty ticks per second, and is kept in activity.timer.
                    if (!activity.isTimerStarted) {
                        val timer = Timer(false)
                        timer.scheduleAtFixedRate(
                            EditorTimerTask(activity, EditorTimerTask.KIND_INIT_RELOAD),
                            100L,
                            50L
                        )
                        activity.timer = timer
                    }
                    binding.videoView.requestFocus()
                    binding.videoView.setOnErrorListener(PlaybackErrorListener(activity))
                    // VideoPreparedListener stores the player in activity.mediaPlayer and installs
                    // the seek and completion listeners that playback relies on.
                    binding.videoView.setOnPreparedListener(VideoPreparedListener(activity))
                    activity.onTimelinePositionChanged(0L, 0)
                }
                return Unit
            }

            4 -> {
                // The cast only checks the type, and a non-View arg throws.
                arg as View
                activity.logEvent("editMovie_bottomCta_done_click", 0)
                // The dialog, with ids 6 and 7, is shown before any conversion starts.
                AppUtils.showUploadDialog(
                    activity,
                    true,
                    null,
                    ActivityFunctionReference(
                        0, activity, ImageEditorActivity::class.java,
                        "progressSendLog", "progressSendLog()V", 0, 6
                    ),
                    ActivityFunctionReference(
                        0, activity, ImageEditorActivity::class.java,
                        "cancelConversion", "cancelConversion()V", 0, 7
                    ))
                // The pattern gives a timestamp down to milliseconds, so saves at least one
                // millisecond apart get different names.
                val sdf = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.KOREA)
                val fileName = "VIDEO_" +
                    sdf.format(Date()) +
                    ".mp4"
                var startTime = activity.binding.timelineRangeBar.timeFrom
                val endTime = activity.binding.timelineRangeBar.timeTo
                // The end is clamped to the video view's duration. For example, a timeTo of 60999
                // on a 45000 video becomes 45000.
                val actualEndTime = endTime.coerceAtMost(activity.binding.videoView.duration.toLong())
                // The clamp to zero runs before the two-second rule. For example, an end of 45000
                // with a start of 44000 moves the start to 43000. An end of 1500 gives a start of
                // minus 500.
                startTime = startTime.coerceAtLeast(0L)
                // keep at least two seconds between the start and the end of the trimmed clip
                if (startTime > actualEndTime - 2000L) {
                    startTime = actualEndTime - 2000L
                }
                val srcFile = activity.viewModel.mutableConvertResult.value.file
                // Without a source file, or without a videoConverter, no conversion starts, but the
                // dialog is already shown.
                if (srcFile != null) {
                    activity.videoConverter?.convert(
                        srcFile,
                        fileName,
                        startTime,
                        actualEndTime,
                        activity.convertOptions.width,
                        activity.convertOptions.height,
                        activity.convertOptions.bitrate,
                        activity.convertOptions.frameRate
                    )
                }
                return Unit
            }

            else -> {
                // This branch serves caseIndex 5 and any other index not listed above.
                arg as View
                val binding = activity.binding
                if (binding.videoView.isPlaying) {
                    activity.playing = false
                    activity.pausePlayback()
                } else {
                    // Setting playing to true matters here: SeekCompleteListener starts the player
                    // only when this flag is set, so playback begins when the seek below
                    // completes.
                    activity.playing = true
                    val mp = activity.mediaPlayer
                    // Before the first prepare, mediaPlayer is null, so only the flag changes and
                    // no seek happens.
                    if (mp != null) {
                        val curPos = binding.videoView.currentPosition.toLong()
                        // A position before the range start, or at or past its end, seeks back to
                        // timeFrom. For example, with a range of 5000 to 20000, a position of
                        // 25000 seeks to 5000. Any position inside the range resumes from the
                        // bar's position.
                        if (curPos < binding.timelineRangeBar.timeFrom) {
                            binding.timelineRangeBar.position = binding.timelineRangeBar.timeFrom
                            val activeMp = activity.mediaPlayer
                            if (activeMp != null) {
                                CTVideoView.seekCompat(activity.mediaPlayer, binding.timelineRangeBar.timeFrom.toInt())
                            }
                        } else if (binding.videoView.currentPosition.toLong() >= binding.timelineRangeBar.timeTo) {
                            binding.timelineRangeBar.position = binding.timelineRangeBar.timeFrom
                            val activeMp = activity.mediaPlayer
                            if (activeMp != null) {
                                CTVideoView.seekCompat(activity.mediaPlayer, binding.timelineRangeBar.timeFrom.toInt())
                            }
                        } else {
                            val activeMp = activity.mediaPlayer
                            if (activeMp != null) {
                                CTVideoView.seekCompat(activity.mediaPlayer, binding.timelineRangeBar.position.toInt())
                            }
                        }
                    }
                }
                return Unit
            }
        }
    }
}
