package permission

import androidx.core.app.ActivityCompat
import co.kr.garrera.android.CtApplication

/** A runtime-permission request made from the activity in front (CtApplication.currentActivity); the callback gets no result. */
class PermissionRequest {
    @JvmField
    var callback: Any? = null
    @JvmField
    var permissions: Array<String> = emptyArray()

    fun request() {
        val activity = CtApplication.instance().currentActivity ?: return
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
    }

    companion object {
        const val REQUEST_CODE = 6
    }
}
