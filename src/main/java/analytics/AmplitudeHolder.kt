package analytics

import com.amplitude.android.Amplitude

/** The app's Amplitude client, created by CtApplication. */
object AmplitudeHolder {
    var amplitude: Amplitude? = null
}
