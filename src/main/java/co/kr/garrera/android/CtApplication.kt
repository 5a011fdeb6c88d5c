package co.kr.garrera.android

import analytics.AmplitudeHolder
import android.app.Activity
import android.app.Application
import app.dispatch2.CallbackDispatcher
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.amplitude.android.Amplitude
import com.amplitude.android.Configuration
import com.appsflyer.AppsFlyerLib
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * The application: starts the SDKs and keeps the resumed activity as [currentActivity]. Firebase gets the project
 * values of the settings, Adjust sends its deferred deep links to DeeplinkLauncher, AppsFlyer its deep links to
 * CallbackDispatcher, and Amplitude starts with its key.
 */
class CtApplication : Application() {

    /** The activity in the foreground, set on resume and cleared on pause / destroy. */
    var currentActivity: Activity? = null

    override fun onCreate() {
        super.onCreate()
        app = this
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(
                this,
                FirebaseOptions.Builder()
                    .setApplicationId(getString(R.string.firebase_app_id))
                    .setApiKey(getString(R.string.firebase_api_key))
                    .setProjectId(getString(R.string.firebase_project_id))
                    .build(),
            )
        }
        val adjustConfig = AdjustConfig(this, getString(R.string.adjust_app_token), AdjustConfig.ENVIRONMENT_PRODUCTION)
        adjustConfig.setOnDeeplinkResponseListener(DeeplinkLauncher(this))
        Adjust.onCreate(adjustConfig)
        val appsFlyer = AppsFlyerLib.getInstance()
        appsFlyer.init(getString(R.string.appsflyer_dev_key), null, this)
        appsFlyer.subscribeForDeepLink(CallbackDispatcher(0, this))
        appsFlyer.start(this)
        AmplitudeHolder.amplitude = Amplitude(Configuration(getString(R.string.amplitude_api_key), this))
    }

    companion object {
        private lateinit var app: CtApplication

        @JvmStatic
        fun instance(): CtApplication = app
    }
}
