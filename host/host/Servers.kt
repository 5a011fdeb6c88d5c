package host

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import co.kr.garrera.android.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import servers.BannerServer
import servers.EventLogServer
import servers.UploadServer
import java.net.URI

/** The stubs/ servers at the addresses of the app's settings, started once per run (the upload server on request). */
object Servers {
    private var started: Pair<BannerServer, EventLogServer>? = null

    fun start(context: Context, upload: Boolean = false): Pair<BannerServer, EventLogServer> = (started ?: Pair(
        BannerServer(context.getString(R.string.banner_api_base_url)).start(),
        EventLogServer.fromToggleData(context.getString(R.string.remote_config_toggle_data)).start(),
    ).also { started = it }).also {
        if (upload) upload(context)
    }

    /** The upload server at the address of the upload_api_base_url setting. */
    fun upload(context: Context) = UploadServer(URI(context.getString(R.string.upload_api_base_url)).port).start()

    /** The device is online, on wi-fi. */
    fun online(context: Context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    }

    val banner get() = started!!.first
    val eventLog get() = started!!.second
}
