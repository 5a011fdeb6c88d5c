package callbacks

import appupdate.AppUpdateHelper
import co.kr.garrera.android.MainActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Remote Config answered on an available update: a minimum version above this build (191) forces the
 * immediate update; otherwise (and when the config did not answer) the page loads.
 */
class TaskCallback(
    val remoteConfig: FirebaseRemoteConfig,
    val activity: MainActivity,
    val info: AppUpdateInfo,
    val kind: Int,
) : OnCompleteListener<Boolean> {
    override fun onComplete(task: Task<Boolean>) {
        if (remoteConfig.getLong("android_min_version_code") > 191) {
            AppUpdateHelper.startUpdate(info, activity)
        } else {
            activity.applyUrlAndroidExtra()
            activity.handleIntent(activity.intent)
        }
    }
}
