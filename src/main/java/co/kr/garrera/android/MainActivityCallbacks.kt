/*
 * Routes several asynchronous results back into MainActivity, with the type given at construction
 * choosing the branch. As an activity result callback, types 1 and 2 take one or several picked
 * media URIs and either start an upload or clear the pending upload request; other types forward
 * an upload result to a JavaScript callback. As a failure listener, type 0 continues the normal
 * launch path, while other types try to resolve a ResolvableApiException. The completion and
 * device ID callbacks pass on a push token and store the Google ad ID.
 */
package co.kr.garrera.android

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import android.app.PendingIntent
import android.content.Context
import android.content.IntentSender
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.common.internal.Preconditions
import co.ab180.airbridge.Airbridge
import com.adjust.sdk.Adjust
import com.adjust.sdk.OnDeviceIdsRead
import com.google.android.gms.tasks.Task
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener

class MainActivityCallbacks<T>(private val activity: MainActivity, val type: Int) : OnCompleteListener<String>,
    ActivityResultCallback<T>, OnDeviceIdsRead, OnFailureListener {
    override fun onActivityResult(result: T) {
        when (type) {
            1 -> {
                // Type 1 needs T to be a nullable Uri. A null result, such as a dismissed picker,
                // clears the pending upload.
                val uri: Uri? = result as Uri?
                if (uri != null) {//사고 없이 이미지를 가져왔음
                    activity.uploadPickedMedia(listOf(uri))
                } else {
                    activity.pendingUploadRequest = null
                }
            }
            2 -> {
                // Type 2 needs T to be a List<Uri>. An empty list clears the pending upload
                // instead of uploading nothing.
                val list: List<Uri> = result as List<Uri>
                if (list.isNotEmpty()) {//사고 없이 이미지를 가져왔음
                    activity.uploadPickedMedia(list)
                } else {
                    activity.pendingUploadRequest = null
                }
            }
            else -> {
                result as ActivityResult
                // Only result code 114 is forwarded. The ?: return on a missing callbackFunction
                // leaves the whole method, so no JavaScript is called.
                if (result.resultCode == 114) {
                    result.data?.let {
                        val uploadResult = it.extras?.getString("uploadResult")
                        activity.callJsFunction(
                            it.extras?.getString("callbackFunction") ?: return,
                            uploadResult
                        )
                    }
                }
            }
        }
    }

    override fun onFailure(exception: Exception) {
        when (type) {
            0 -> {
                Log.d("MAIN", "$exception")
                // On failure, type 0 still continues launch by applying the URL extra and then
                // handling the activity's launch intent.
                activity.applyUrlAndroidExtra()
                activity.handleIntent(activity.intent)
            }
            else -> {
                when (exception) {
                    is ResolvableApiException -> try {
                        val resolvable: PendingIntent? = exception.status.resolution
                        if (resolvable != null) {
                            Preconditions.checkNotNull(resolvable)
                            // Request code 100 makes the resolution's outcome come back to the
                            // activity's onActivityResult under that code. Other exception types
                            // are ignored.
                            activity.startIntentSenderForResult(resolvable.intentSender, 100, null, 0, 0, 0)
                        }
                    } catch (ignored: IntentSender.SendIntentException) {
                        // Error launching update
                    }
                    else -> {}
                }
            }
        }
    }

    override fun onComplete(task: Task<String>) {
        // Token is passed on only when the task succeeded. An Airbridge failure is caught so the Adjust
        // registration still holds.
        if (task.isSuccessful) {
            Adjust.setPushToken(task.result, activity)
            try {
                Airbridge.registerPushToken(task.result)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    override fun onGoogleAdIdRead(googleAdId: String?) {
        if (googleAdId != null) {
            val preferences = AppPreferences.getInstance(activity)
            // Empty IDs are not written, so any previously stored value is kept.
            if (!TextUtils.isEmpty(googleAdId)) {
                val context = preferences.context
                context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE).edit()
                    .putString("googleAdId", googleAdId).apply()
            }
        }
    }
}
