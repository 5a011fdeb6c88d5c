package appupdate

import android.util.Log
import co.kr.garrera.android.MainActivity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.AppUpdateType

/** Starts the Play immediate update flow; its result comes back to MainActivity as request 10. */
object AppUpdateHelper {
    fun startUpdate(info: AppUpdateInfo, activity: MainActivity) {
        activity.mAppUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, 10)
    }
}

/** Notes that Play offers an update. */
object AppUpdateInstaller {
    fun onUpdateAvailable() {
        android.support.v4.media.session.SessionLogger.log(Log.DEBUG, "UPDATE", "update available")
    }
}
