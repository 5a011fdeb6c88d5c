/*
 * Routes callbacks from several listener interfaces through one object whose kind and delegate
 * decide what is called. An activity result with code 113 updates one edited video in
 * ImageEditorListActivity's selection, range-bar moves go to ImageEditorActivity, deferred deep
 * links restart MainActivity with a rebuilt URI, and success or failure results go to a function
 * or a MainActivityResultHandler. Each path casts delegate to the type it expects, so a dispatcher
 * must be built with a delegate that matches the interface it is registered on; a mismatch throws
 * ClassCastException when the callback fires.
 */
package app.dispatch2

import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import app.imageselect.model.PickedMedia
import app.imageselect.work.SelectedItemScroller
import app.media.MediaUtils
import co.kr.garrera.android.AppGlobals
import co.kr.garrera.android.CtApplication
import co.kr.garrera.android.MainActivity
import co.kr.garrera.android.MainActivityResultHandler
import co.kr.garrera.android.imageselect.util.videoConverter.TimelineRangeBar
import co.kr.garrera.android.imageselect.view.ImageEditorActivity
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity

import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import java.util.UUID

// Shared callback for many listener types: [kind] picks the branch and [delegate] is the captured target.
class CallbackDispatcher(
    val kind: Int,
    val delegate: Any?,
) : OnSuccessListener<Any?>, OnFailureListener, ActivityResultCallback<ActivityResult>, TimelineRangeBar.Callback,
    DeepLinkListener {
    override fun onActivityResult(outcome: ActivityResult) {
        // Only result code 113 with a non-null intent is handled; any other result leaves the
        // selection untouched.
        if (outcome.resultCode == 113) {
            val data = outcome.data
            if (data != null) {
                val activity = delegate as ImageEditorListActivity
                // Each selected item goes through PickedMedia.copyOf into a new mutable list,
                // which replaces selectedFiles and is resubmitted to the adapter at the end.
                val items = activity.uploadViewModel.selectedFiles
                    .map { PickedMedia.copyOf(it) }
                    .toMutableList()
                val updatedUri = data.extras?.getString("updatedVideoURI")
                val editedUuid = data.extras?.getString("editedContentUUID")
                // Missing extras fall back to 0 for the duration and both trim bounds, and to null
                // for the two strings.
                val updatedDuration = data.extras?.getLong("updatedVideoDuration") ?: 0L
                val timeFrom = data.extras?.getLong("timeFromPosition") ?: 0L
                val timeTo = data.extras?.getLong("timeToPosition") ?: 0L
                // Matches on contentUuid; when nothing matches, no item changes, but the list is
                // still written back and resubmitted.
                val media = items.firstOrNull { it.contentUuid == editedUuid }
                if (media != null) {
                    // An item that was already edited points at an earlier edited file, so
                    // playback is stopped and that file is deleted before its URI is replaced; a
                    // failure there is only printed and the update still goes ahead.
                    if (media.edited) {
                        val previousUri = media.uri
                        try {
                            activity.binding.previewVideoView.pause()
                            activity.binding.previewVideoView.setVideoURI(null)
                            activity.contentResolver.delete(Uri.parse(previousUri), null, null)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // A fresh UUID marks the item as new content, and uploadedUrl is cleared for
                    // the new file; for example, timeFromPosition 2000 and timeToPosition 5000 are
                    // stored as trimStart 2000 and trimEnd 5000.
                    media.contentUuid = UUID.randomUUID().toString()
                    media.uri = updatedUri ?: ""
                    media.uploadedUrl = ""
                    media.duration = updatedDuration
                    media.edited = true
                    media.trimStart = timeFrom
                    media.trimEnd = timeTo
                    val baseContext = activity.application.baseContext
                    val uri = Uri.parse(media.uri)
                    // Width and height are read from the new file so size matches the edited
                    // video.
                    val size = MediaUtils.readVideoInfo(baseContext, uri)
                    media.size = Pair(size.width, size.height)
                    // SelectedItemScroller is built for the updated item on the main dispatcher
                    // within the activity's lifecycle scope.
                    activity.lifecycleScope.launch(Dispatchers.Main) {
                        SelectedItemScroller(media, activity)
                    }
                }
                activity.uploadViewModel.selectedFiles = items
                activity.videoThumbnailAdapter.submitList(items)
            }
        }
    }

    @Throws(JSONException::class)
    override fun onDeepLinking(result: DeepLinkResult) {
        // FOUND leads on to navigation, NOT_FOUND is only logged, and any other status logs
        // result.error.
        val status = result.status
        if (status == DeepLinkResult.Status.FOUND) {
            Log.d("CtApplication", "Deep link found")
            val deepLink = result.deepLink
            try {
                Log.d("CtApplication", "The DeepLink data is: " + deepLink)
            } catch (e: Exception) {
                Log.d("CtApplication", "DeepLink data came back null")
                return
            }
            // Direct deep links stop here after logging; only deferred ones build an intent.
            val deferred = deepLink.isDeferred()
            if (!deferred!!) {
                Log.d("CtApplication", "This is a direct deep link")
                return
            }
            Log.d("CtApplication", "This is a deferred deep link")
            val app = delegate as CtApplication
            try {
                val intent = Intent(app.applicationContext, MainActivity::class.java)
                // The URI uses AppGlobals.defaultDomain as host and deepLinkValue as path, then
                // adds every clickEvent entry as a query parameter; a value "/event" with
                // clickEvent id=7 gives path /event and query id=7.
                val builder = Uri.parse("https://" + AppGlobals.defaultDomain + deepLink.deepLinkValue).buildUpon()
                val keys = deepLink.clickEvent.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    builder.appendQueryParameter(key, deepLink.clickEvent.getString(key))
                }
                intent.data = builder.build()
                intent.action = Intent.ACTION_VIEW
                // NEW_TASK is needed because the activity is started from the Application rather
                // than from an Activity; the current activity is finished just before the start.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("showSplash", false)
                app.currentActivity?.finish()
                app.startActivity(intent)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }
            return
        }
        if (status == DeepLinkResult.Status.NOT_FOUND) {
            Log.d("CtApplication", "Deep link not found")
            return
        }
        Log.d("CtApplication", "There was an error getting Deep Link data: " + result.error)
    }

    // Kind 16: the trim editor's range bar reports its position and drag mode to the editor.
    override fun onPositionChanged(position: Long, mode: Int) {
        (delegate as ImageEditorActivity).onTimelinePositionChanged(position, mode)
    }

    /**
     * Failure passes null to the function delegate whatever the kind, and the exception is not
     * forwarded.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onFailure(e: Exception) {
        (delegate as (Any?) -> Unit).invoke(null)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) {
        when (kind) {
            // Kind 2 passes the result to a function delegate. Every other kind hands it to a
            // MainActivityResultHandler.
            2 -> {
                (delegate as (Any?) -> Unit).invoke(result)
            }

            else -> {
                (delegate as MainActivityResultHandler).invoke(result)
            }
        }
    }
}
