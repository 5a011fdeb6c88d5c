package co.kr.garrera.android

import android.content.Context

/** Remembers that the app has asked for the location permission (PermissionState tells "notDetermined" from "denied"). */
object PermissionRequestHelper {
    private const val KEY = "locationPermissionRequested"

    private fun prefs(context: Context) =
        context.getSharedPreferences(context.getString(R.string.shared_pref_value), Context.MODE_PRIVATE)

    @JvmStatic
    fun markRequested(context: Context) {
        prefs(context).edit().putBoolean(KEY, true).apply()
    }

    @JvmStatic
    fun wasRequested(context: Context): Boolean = prefs(context).getBoolean(KEY, false)
}
