/*
 * Answers one pending location request by choosing a provider, reporting any last known fix at
 * once and asking for a single fresh update. Success and failure replies both take pendingRequest
 * and clear it before calling the activity, so only the first report reaches the callback.
 * locationManager must be set before requestLocation runs.
 */
package co.kr.garrera.android

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

class LocationResponder(val activity: MainActivity) : LocationListener {

    var pendingRequest: ClientRequest? = null
    var locationManager: LocationManager? = null

    // Prefers the network provider, falls back to GPS
    fun requestLocation() {
        val provider = if (locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER
        // A cached fix answers immediately, so the single update requested next finds
        // pendingRequest null and is dropped.
        locationManager!!.getLastKnownLocation(provider)?.let { reportLocation(it) }
        locationManager!!.requestSingleUpdate(provider, this, activity.mainLooper)
    }

    override fun onLocationChanged(location: Location) = reportLocation(location)
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    fun reportLocation(location: Location) {
        val req = pendingRequest ?: return
        pendingRequest = null
        activity.callJsFunction(req.callbackFunctionName, AppGlobals.gson.toJson(mapOf(
            "requestId" to req.requestId,
            "isSuccess" to true,
            "latitude" to location.latitude,
            "longitude" to location.longitude
        )))
    }

    fun onPermissionGranted() = requestLocation()

    fun onPermissionDenied() = reportFailure()

    fun onDenied() = reportFailure()

    fun reportFailure() {
        val req = pendingRequest ?: return
        pendingRequest = null
        // Failure replies send code 1 instead of coordinates.
        activity.callJsFunction(req.callbackFunctionName, AppGlobals.gson.toJson(mapOf(
            "requestId" to req.requestId,
            "isSuccess" to false,
            "code" to 1
        )))
    }
}
