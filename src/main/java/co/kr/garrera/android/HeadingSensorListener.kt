/*
 * Converts rotation-vector sensor events into compass headings and sends them to a JavaScript
 * callback on MainActivity. Events are dropped while accuracy is unreliable, when they arrive
 * sooner than the minimum interval, or when the azimuth moved less than one degree. The shared
 * HeadingState holds the accuracy and the last accepted timestamp and direction that these filters
 * compare against. Each accepted event sends the magnetic heading and, when a last known location
 * exists, a true heading corrected by declination.
 */
package co.kr.garrera.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import heading.HeadingState
import androidx.core.content.ContextCompat
import kotlin.math.abs

class HeadingSensorListener(
    private val state: HeadingState,
    private val param: HeadingState.SubscribeHeadingParam,
) : SensorEventListener {

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // The stored accuracy is what onSensorChanged checks before doing any work.
        state.accuracy = accuracy
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (state.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return // accuracy가 0(UNRELIABLE)이면 무시
        }

        val minInterval: Long = param.minIntervalMs ?: 200L // 기본 200ms (5Hz)
        // The interval is clamped to at least 100 ms and converted to nanoseconds to match
        // event.timestamp. For example, null gives 200_000_000 ns and 50 gives 100_000_000 ns.
        val minIntervalNs = (if (minInterval < 100) 100L else minInterval) * 1_000_000L
        val lastTs = state.lastTs

        // 너무 잦은 호출 방지
        if (lastTs != null && (event.timestamp - lastTs) < minIntervalNs) {
            return
        }

        val rotationMatrix = FloatArray(9)
        // event.values is read as a rotation vector.
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        val orientationAngles = FloatArray(3)
        SensorManager.getOrientation(rotationMatrix, orientationAngles)

        // Azimuth in degrees: 0~360(동:90, 남:180, 서:270, 북:0/360)
        var azimuthDeg = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
        // getOrientation yields an azimuth from -180 to 180 degrees. Adding 360 and taking the
        // remainder maps -90 to 270 and keeps 90 at 90.
        azimuthDeg = (azimuthDeg + 360) % 360

        // 작은 변화는 무시(1.0도 미만, 0/360 경계 고려)
        val lastDir = state.lastDir
        if (lastDir != null) {
            val diff = abs(azimuthDeg - lastDir) % 360.0f
            // Taking the shorter way round handles wrap-around. With last 359.5 and now 0.3, diff
            // is 359.2, which becomes 0.8 and is skipped.
            if ((if (diff > 180.0f) 360.0f - diff else diff) < 1.0f) {
                return
            }
        }

        // State is updated only after both filters pass, so rejected events don't reset the
        // interval or the reference direction.
        state.lastTs = event.timestamp
        state.lastDir = azimuthDeg
        // 권한 체크
        var trueHeading: Float? = null
        val activity = state.activity as MainActivity
        val hasPermission = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            var location: Location? = null
            try {
                // GPS is tried first, then network. A SecurityException leaves location null, so
                // only the magnetic heading is sent.
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } catch (_: SecurityException) {}
            if (location != null) {
                val geomagneticField = GeomagneticField(
                    location.latitude.toFloat(),
                    location.longitude.toFloat(),
                    location.altitude.toFloat(),
                    System.currentTimeMillis()
                )
                // Declination is east-positive degrees. Azimuth 350 with declination -8 gives (350
                // - 8 + 360) % 360 = 342.
                trueHeading = (azimuthDeg + geomagneticField.declination + 360) % 360
            }
        }

        // JS로 브릿지 전송
        activity.callJsFunction(param.callbackFunction, AppGlobals.gson.toJson(
            mapOf(
                Pair("trueHeading", trueHeading),
                Pair("magneticHeading", azimuthDeg),
            )
        ))
    }
}
