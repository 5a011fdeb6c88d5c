/*
 * Robolectric tests of the bridge's location, heading and contacts messages. Each test posts a
 * message as the page would and then feeds input through a Robolectric shadow or the contacts
 * provider below. It then checks the JavaScript callback the page received. Permission answers are
 * delivered by calling onRequestPermissionsResult with the request codes 2, 4 and 5 used here.
 */
package co.kr.garrera.android

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_CONTACTS
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor

/**
 * Returns one row with the name Kim and a phone number for any query, so the contacts reply has a
 * known first entry.
 */
class ContactsProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(p).apply { addRow(arrayOf("Kim", "010-1234-5678")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class BridgeLocationTest : BridgeTestBase() {
    /**
     * The shadow of the activity's LocationManager, fetched again on each read.
     */
    private val locations get() = shadowOf(activity.getSystemService(LocationManager::class.java))
    /**
     * A GPS fix at the given latitude, with longitude 127 and time 1.
     */
    private fun fix(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 127.0; time = 1L }
    /**
     * Denies fine location for the given request code.
     */
    private fun denied(code: Int) = activity.onRequestPermissionsResult(code, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))

    @Test
    fun locationStreamOneShotPermissionAndShopVisit() {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // GPS is on and network is off, so the simulated GPS fixes are what the bridge gets.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        post("subscribeGeolocation", mapOf("callbackFunction" to "onPos"))
        locations.simulateLocation(fix(37.5))
        assertEquals(37.5, lastJson("onPos").getDouble("latitude"), 0.0)
        post("unsubscribeGeolocation")
        mark()
        // After unsubscribing, a new fix runs no script.
        locations.simulateLocation(fix(38.0))
        assertEquals("mark", lastJs())
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(36.0))
        // The one-shot request is answered from the last known GPS fix and echoes its requestId.
        post("requestGeolocation", mapOf("requestId" to "r1", "callbackFunction" to "onFix"))
        assertEquals("r1", lastJson("onFix").getString("requestId"))
        assertEquals(36.0, lastJson("onFix").getDouble("latitude"), 0.0)
        // With permission already granted, the call answers directly with result 0.
        assertEquals("""{"result":0}""", post("requestGeolocationPermission"))
        // This message reads its callback name from callback_function rather than
        // callbackFunction.
        post("requestLocationAuthorizationStatus", mapOf("callback_function" to "onAuth"))
        assertEquals("granted", lastJson("onAuth").getString("locationAuthorizationStatus"))
        post("setShopVisitInfo", mapOf("lat" to 37.5, "lon" to 127.0, "distance" to 300, "visitDateTime" to 5L))
        // The visit info is kept on the host with its distance.
        assertEquals(300, activity.javascriptHost.visitLocation!!.distance)
    }

    @Test
    fun headingStreamIsThrottled() {
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
        sensors.addSensor(sensor)
        post("subscribeHeading", mapOf("callbackFunction" to "onHeading", "minIntervalMs" to 100))
        // A quaternion (0, 0, z, √(1−z²)) turns only about the vertical axis by 2·asin(z), and the
        // timestamp is converted from ms to ns.
        fun send(ms: Long, z: Float) = sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensor).setTimestamp(ms * 1_000_000L).setValues(floatArrayOf(0f, 0f, z, Math.sqrt(1.0 - z * z).toFloat())).build())
        send(1000, 0f)
        assertEquals(0.0, lastJson("onHeading").getDouble("magneticHeading"), 0.01)
        mark()
        // 50 ms after the last report is under the 100 ms minimum interval.
        send(1050, 0.7071f)
        assertEquals("mark", lastJs()) // under 100 ms
        // 200 ms later, but z 0.004 turns only 2·asin(0.004) ≈ 0.46°.
        send(1200, 0.004f)
        assertEquals("mark", lastJs()) // under 1 degree
        // 300 ms later and a 90° turn, which the bridge reports as 270.
        send(1300, 0.7071f)
        assertEquals(270.0, lastJson("onHeading").getDouble("magneticHeading"), 0.1)
        mark()
        // Marking the sensor unreliable holds back the reports that follow.
        activity.sensorHelper.listener!!.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_UNRELIABLE)
        send(1500, 0f)
        assertEquals("mark", lastJs()) // unreliable
        post("unsubscribeHeading")
        // Unsubscribing unregisters the sensor listener.
        assertTrue(sensors.getListeners().isEmpty())
    }

    @Test
    fun contactListWhenGranted() {
        // Registers the provider under the contacts authority, so the bridge's query reaches it.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        grant(READ_CONTACTS)
        post("requestContactList", mapOf("requestId" to "c1", "callbackFunction" to "onContacts"))
        val reply = lastJson("onContacts")
        assertEquals("c1", reply.getString("requestId"))
        assertEquals("Kim", reply.getJSONArray("contacts").getJSONObject(0).getString("name"))
    }

    @Test
    fun deniedPermissionsAnswerEachRequestOnce() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Before any request, the status reads notDetermined.
        assertEquals("notDetermined", PermissionState.getLocationAuthorizationStatus(activity).label)
        post("requestGeolocation", mapOf("requestId" to "r2", "callbackFunction" to "onFix"))
        denied(2)
        // Code 2 answers the one-shot request with code 1 and isSuccess false.
        assertEquals(1, lastJson("onFix").getInt("code"))
        assertFalse(lastJson("onFix").getBoolean("isSuccess"))
        assertEquals("denied", PermissionState.getLocationAuthorizationStatus(activity).label)
        post("subscribeGeolocation", mapOf("callbackFunction" to "onPos"))
        // Code 5 answers the subscription with PERMISSION_DENIED.
        denied(5)
        assertEquals("PERMISSION_DENIED", lastJson("onPos").getString("message"))
        post("requestContactList", mapOf("requestId" to "c2", "callbackFunction" to "onContacts"))
        // Code 4 answers the contacts request.
        activity.onRequestPermissionsResult(4, arrayOf(READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("PERMISSION_DENIED", lastJson("onContacts").getString("code"))
        mark()
        // A second denial on code 4 finds nothing pending and sends nothing.
        denied(4)
        assertEquals("mark", lastJs())
    }

    @Test
    fun locationRationaleDialogCloseButtonDeniesTheRequest() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The rationale flag makes the bridge show an explanation dialog before it asks for
        // permission.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        post("requestGeolocation", mapOf("requestId" to "r3", "callbackFunction" to "onFix"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val close = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("닫기", close.text)
        close.performClick()
        assertEquals("r3", lastJson("onFix").getString("requestId"))
        // Closing the dialog answers the request with its requestId and clears the pending
        // request.
        assertNull(activity.locationResponder.pendingRequest)
    }
}
