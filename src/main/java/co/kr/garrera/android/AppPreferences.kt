package co.kr.garrera.android

import android.content.Context

/** Handle to the app's preferences file (R.string.PREF_NAME) through the application context. */
class AppPreferences private constructor(val context: Context) {
    companion object {
        @JvmStatic
        fun getInstance(context: Context): AppPreferences = AppPreferences(context.applicationContext)
    }
}
