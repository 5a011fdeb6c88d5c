package callback

import android.content.Context
import co.kr.garrera.android.AppPreferences
import co.kr.garrera.android.MainActivity
import co.kr.garrera.android.R
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * kind 21: the review flow was requested -> launch it. kind 22: Remote Config was fetched -> keep its
 * `toggle_data` in the preferences, where event logging reads it.
 */
class TaskCompleteCallback<T>(val target: Any, val kind: Int, val activity: MainActivity) : OnCompleteListener<T> {
    override fun onComplete(task: Task<T>) {
        if (!task.isSuccessful) return
        when (kind) {
            21 -> (target as ReviewManager).launchReviewFlow(activity, task.result as ReviewInfo)
            else -> {
                val context = AppPreferences.getInstance(activity).context
                context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE).edit()
                    .putString("toggle_data", (target as FirebaseRemoteConfig).getString("toggle_data")).apply()
            }
        }
    }
}
