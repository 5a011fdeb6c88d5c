package heading

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import co.kr.garrera.android.HeadingSensorListener

/**
 * The page's compass heading stream ("subscribeHeading"): a rotation-vector listener whose throttled headings
 * HeadingSensorListener sends to the page; the state it keeps between events lives here.
 */
class HeadingState(val activity: Activity) {

    class SubscribeHeadingParam(val callbackFunction: String, val minIntervalMs: Long?)

    val sensorManager: SensorManager by lazy { activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    var listener: SensorEventListener? = null
    var param: SubscribeHeadingParam? = null
    var callback: String? = null
    /** Last reported sensor accuracy; -1 until the sensor reports one. */
    var accuracy = -1
    var lastTs: Long? = null
    var lastDir: Float? = null

    fun subscribe(param: SubscribeHeadingParam) {
        listener?.let { sensorManager.unregisterListener(it) }
        this.param = param
        callback = param.callbackFunction
        lastTs = null
        lastDir = null
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
        val headingListener = HeadingSensorListener(this, param)
        listener = headingListener
        sensorManager.registerListener(headingListener, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    fun unsubscribeHeadingStream() {
        listener?.let { sensorManager.unregisterListener(it) }
        listener = null
        param = null
        callback = null
    }
}
