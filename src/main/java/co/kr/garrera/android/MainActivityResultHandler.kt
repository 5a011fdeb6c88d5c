/*
 * Applies one asynchronous result to MainActivity, with mode choosing how value is read: a splash
 * drawable, a device ID to store, an upload progress number, or Play in-app update info. Mode 0
 * resumes an update already in progress. Other unlisted modes decide whether launch continues or
 * an update is pursued. For an available update that allows immediate install, it configures
 * Firebase Remote Config and hands the activated config to a TaskCallback along with the update
 * info; otherwise launch continues through applyUrlAndroidExtra and then handleIntent.
 */
package co.kr.garrera.android

import android.graphics.drawable.Drawable
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.View
import appupdate.AppUpdateHelper
import appupdate.AppUpdateInstaller
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import banner.BannerType
import callbacks.TaskCallback
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import app.ui.AppUtils.Companion.updateUploadProgress

/**
 * mode decides what type value must be; a wrong type throws ClassCastException.
 */
class MainActivityResultHandler(private val activity: MainActivity, val mode: Int) :
    (Any?) -> Unit {
    override operator fun invoke(value: Any?) {
        when (mode) {
            1 -> {//showSplashDrawable
                val drawable = value as Drawable
                // The drawable is used only in VIDEO render mode, where it sizes the splash and
                // reveals the video logo; other modes ignore it.
                if (activity.renderMode == BannerType.VIDEO) {
                    activity.updateSplashImageSize(drawable)

                    with(activity.viewBinding) {
                        videoLogo.visibility = View.VISIBLE
                    }
                }
            }
            2 -> {
                value as String
                val preferences = AppPreferences.getInstance(activity)
                // Empty device IDs are not written, so a stored one is kept.
                if (!TextUtils.isEmpty(value)) {
                    val context = preferences.context
                    context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE).edit()
                        .putString("deviceId", value).apply()
                }
            }
            3 -> {
                value as Int
                updateUploadProgress(activity, value)
            }
            0 -> {
                value as AppUpdateInfo
                // Only an update the developer started earlier and still in progress is resumed;
                // other availability states do nothing in mode 0.
                if (value.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    Log.d("MAIN", "update resumed")
                    // mAppUpdateManager가 초기화되지 않았으면 예외 발생
                    activity.mAppUpdateManager
                    AppUpdateHelper.startUpdate(value, activity)
                }
            }
            else -> {
                value as AppUpdateInfo
                val status = value.updateAvailability()
                // With no update or an unknown state, launch goes on at once.
                if (status == UpdateAvailability.UPDATE_NOT_AVAILABLE || status == UpdateAvailability.UNKNOWN) {
                    activity.applyUrlAndroidExtra()
                    activity.handleIntent(activity.intent)
                }
                if (status == UpdateAvailability.UPDATE_AVAILABLE) {
                    AppUpdateInstaller.onUpdateAvailable()
                    if (value.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        val remoteConfig = FirebaseRemoteConfig.getInstance()
                        val config = FirebaseRemoteConfigSettings.Builder()
                        // Sets the minimum fetch interval to 3600 seconds, which is one hour.
                        config.setMinimumFetchIntervalInSeconds(3600L)
                        val configSettings = config.build()
                        remoteConfig.setConfigSettingsAsync(configSettings)
                        // 191 is the in-app default for android_min_version_code, used until a
                        // fetched value is activated.
                        remoteConfig.setDefaultsAsync(mapOf("android_min_version_code" to 191))
                        // activate() applies previously fetched values. TaskCallback with code 9
                        // then receives the config, activity and update info, and the listener is
                        // tied to the activity's lifecycle.
                        remoteConfig.activate().addOnCompleteListener(activity, TaskCallback(remoteConfig, activity, value, 9))
                    } else {
                        // Updates that don't allow immediate install do not block launch.
                        activity.applyUrlAndroidExtra()
                        activity.handleIntent(activity.intent)
                    }
                }
            }
        }
    }
}
