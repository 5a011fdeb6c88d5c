package co.kr.garrera.android

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import android.view.View
import appupdate.AppUpdateHelper
import appupdate.AppUpdateInstaller
import com.google.android.play.core.appupdate.AppUpdateInfo as AppUpdateResult
import com.google.android.play.core.install.model.AppUpdateType
import banner.BannerType
import callbacks.TaskCallback
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import app.ui.AppUtils.Companion.updateUploadProgress

/**
 * mode decides what type items must be; a wrong type throws ClassCastException.
 */
class MainActivityResultHandler(private val activity: MainActivity, val mode: Int) :
    (Any?) -> Unit {
    override operator fun invoke(items: Any?) {
        when (mode) {
            1 -> {//showSplashDrawable
                val drawable = items as Drawable
                // The splash is only sized and shown in VIDEO render mode.
                if (activity.renderMode == BannerType.VIDEO) {
                    activity.updateSplashImageSize(drawable)

                    with(activity.viewBinding) {
                        splash.visibility = View.VISIBLE
                    }
                }
            }
            2 -> {
                items as String
                val preferences = AppPreferences.getInstance(activity)
                // An empty id is not written, so the stored value is kept.
                if (!TextUtils.isEmpty(items)) {
                    val context = preferences.context
                    context.getSharedPreferences(context.getString(2131886175), 0).edit()
                        .putString("deviceId", items).apply()
                }
            }
            3 -> {
                items as Int
                updateUploadProgress(activity, items)
            }
            0 -> {
                items as AppUpdateResult
                // Status 3 restarts the update.
                if (items.updateAvailability() == 3) {
                    Log.d("MAIN", "update resumed")
                    // mAppUpdateManager가 초기화되지 않았으면 예외 발생
                    activity.mAppUpdateManager
                    AppUpdateHelper.startUpdate(items, activity)
                }
            }
            else -> {
                items as AppUpdateResult
                val status = items.updateAvailability()
                // Statuses 0 and 1 go on with normal intent handling; status 2 goes through remote
                // config instead.
                if (status == 1 || status == 0) {
                    activity.applyUrlAndroidExtra()
                    activity.handleIntent(activity.intent)
                }
                if (status == 2) {
                    AppUpdateInstaller.onUpdateAvailable()
                    if (items.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        val ptr = FirebaseRemoteConfig.getInstance()
                        val config = FirebaseRemoteConfigSettings.Builder()
                        // At most one fetch per 3600 s (one hour).
                        config.setMinimumFetchIntervalInSeconds(3600L)
                        val configSettings = config.build()
                        ptr.setConfigSettingsAsync(configSettings)
                        // 191 is used until a fetched value is activated.
                        ptr.setDefaultsAsync(mapOf("android_min_version_code" to 191))
                        ptr.activate().addOnCompleteListener(activity, TaskCallback(ptr, activity, items, 9))
                    } else {
                        activity.applyUrlAndroidExtra()
                        activity.handleIntent(activity.intent)
                    }
                }
            }
        }
    }
}
