package co.kr.garrera.android

import activityresult.ActivityOutcome
import activityresult.ActivityResultListener
import android.app.PendingIntent
import android.content.IntentSender
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import checks.Checks
import co.ab180.airbridge.Airbridge
import com.adjust.sdk.Adjust
import com.adjust.sdk.OnDeviceIdsRead
import com.google.android.gms.tasks.Task
import resolution.ResolvableUpdateException
import tasks.TaskCompleteListener
import tasks.TaskFailureListener

/**
 * type picks how onActivityResult and onFailure read their input; the other callbacks ignore it.
 */
class MainActivityCallbacks(private val activity: MainActivity, val type: Int) : TaskCompleteListener<String>,
    ActivityResultListener, OnDeviceIdsRead, TaskFailureListener {
    override fun onActivityResult(result: Any?) {
        when (type) {
            1 -> {
                val uri: Uri? = result as Uri?
                if (uri != null) {//사고 없이 이미지를 가져왔음
                    activity.sendLocationResult(com.bumptech.glide.c_2.P(uri))
                } else {
                    activity.pendingUploadRequest = null
                }
            }
            2 -> {
                // Unchecked cast; an empty list counts the same as no selection.
                val list: List<Uri> = result as List<Uri>
                if (list.isNotEmpty()) {//사고 없이 이미지를 가져왔음
                    activity.sendLocationResult(list)
                } else {
                    activity.pendingUploadRequest = null
                }
            }
            else -> {
                result as ActivityOutcome
                // Only result code 114 forwards uploadResult to JS; other codes are ignored.
                if (result.resultCode == 114) {
                    result.data?.let {
                        val uploadResult = it.extras?.getString("uploadResult")
                        activity.callJsFunction2(
                            it.extras?.getString("callbackFunction"),
                            uploadResult
                        )
                    }
                }
            }
        }
    }

    override fun onFailure(it: Exception) {
        when (type) {
            // Startup still applies the URL extra and handles the intent after a type 0 failure,
            // so the failure does not block navigation.
            0 -> {
                Log.d("MAIN", "$it")
                activity.applyUrlAndroidExtra()
                activity.handleIntent(activity.intent)
            }
            else -> {
                when (it) {
                    is ResolvableUpdateException -> try {
                        val resolvable: PendingIntent? = it.status.resolution
                        // No resolution means no update flow is launched; 100 is the request code.
                        if (resolvable != null) {
                            Checks.checkNotNull(resolvable)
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

    override fun onTokenTaskComplete(task: Task<String>) {
        // Token is passed on only when n() is true. An Airbridge failure is caught so the Adjust
        // registration still holds.
        if (task.n()) {
            Adjust.setPushToken(task.result, activity)
            try {
                Airbridge.registerPushToken(task.result)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    override fun onGoogleAdIdRead(googleAdId: String?) {
        // A null or empty id is never written, so the stored value is kept.
        if (googleAdId != null) {
            val preferences = AppPreferences.getInstance(activity)
            if (!TextUtils.isEmpty(googleAdId)) {
                val context = preferences.context
                context.getSharedPreferences(context.getString(2131886175), 0).edit()
                    .putString("googleAdId", googleAdId).apply()
            }
        }
    }
}
