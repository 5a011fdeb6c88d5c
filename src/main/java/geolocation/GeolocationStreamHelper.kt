/*
 * startUpdates replaces any running subscription and registers one listener on each enabled
 * provider, GPS and network, on the main looper. Each fix goes to the page's callback as JSON
 * through MainActivity.callJsFunction. resumeParam keeps the latest subscription so it can be
 * started again. stopUpdates removes the listener but keeps resumeParam, while
 * unsubscribeGeolocationStream also clears pendingParam and resumeParam. The activity must be a
 * MainActivity, because both senders cast it.
 */
package geolocation

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.webkit.GeolocationPermissions
import co.kr.garrera.android.AppGlobals
import co.kr.garrera.android.MainActivity

/**
 * The page's continuous location stream ("subscribeGeolocation"): location updates from every enabled provider,
 * each fix sent to the page's callback; errors are sent as {code, message} (1 = permission denied, 2 = no provider).
 */
class GeolocationStreamHelper(val activity: Activity) {

    class SubscribeGeolocationParam(val callbackFunction: String, val minIntervalMs: Long?, val minDistanceMeters: Float?)

    /** The subscription waiting for the permission result (request code 5). */
    @JvmField
    var pendingParam: SubscribeGeolocationParam? = null

    /** The running subscription, restarted in onResume after onPause stopped it. */
    var resumeParam: SubscribeGeolocationParam? = null
    /**
     * One listener is shared by all providers, so a single removeUpdates stops every one of them.
     */
    var listener: LocationListener? = null
    var callback: GeolocationPermissions.Callback? = null
    var origin: String? = null

    private val locationManager get() = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun startUpdates(param: SubscribeGeolocationParam) {
        stopUpdates()
        resumeParam = param
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.isProviderEnabled(it) }
        // With no enabled provider, error 2 is reported at once and nothing is registered, though
        // resumeParam has already been set.
        if (providers.isEmpty()) {
            sendError(2, param.callbackFunction, "POSITION_UNAVAILABLE")
            return
        }
        val updates = LocationListener { sendLocation(param.callbackFunction, it) }
        listener = updates
        try {
            for (provider in providers) {
                // By default the interval is at most one update per 1000 ms and the minimum
                // distance is 0 m. A SecurityException from any provider removes the shared
                // listener, which also undoes providers that were already registered.
                locationManager.requestLocationUpdates(provider, param.minIntervalMs ?: 1000L,
                    param.minDistanceMeters ?: 0f, updates, activity.mainLooper)
            }
        } catch (e: SecurityException) {
            stopUpdates()
            sendError(1, param.callbackFunction, "PERMISSION_DENIED")
        }
    }

    fun stopUpdates() {
        listener?.let { locationManager.removeUpdates(it) }
        listener = null
    }

    fun unsubscribeGeolocationStream() {
        stopUpdates()
        pendingParam = null
        resumeParam = null
    }

    fun sendError(code: Int, callbackFunction: String, message: String) {
        (activity as MainActivity).callJsFunction(callbackFunction,
            AppGlobals.gson.toJson(mapOf("code" to code, "message" to message)))
    }

    /**
     * heading comes from the fix's bearing. timestamp is the fix's time in milliseconds since the
     * epoch, in UTC.
     */
    private fun sendLocation(callbackFunction: String, location: Location) {
        (activity as MainActivity).callJsFunction(callbackFunction, AppGlobals.gson.toJson(mapOf(
            "latitude" to location.latitude,
            "longitude" to location.longitude,
            "accuracy" to location.accuracy,
            "altitude" to location.altitude,
            "heading" to location.bearing,
            "speed" to location.speed,
            "timestamp" to location.time,
        )))
    }
}
