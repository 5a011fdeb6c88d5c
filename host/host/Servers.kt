package host

import android.content.Context
import co.kr.garrera.android.R
import servers.BannerServer
import servers.EventLogServer
import servers.UploadServer
import java.net.URI

/** The stubs/ servers at the addresses of the app's settings, started once per run. */
object Servers {
    private var started: Triple<BannerServer, EventLogServer, UploadServer>? = null

    fun start(context: Context): Triple<BannerServer, EventLogServer, UploadServer> = started ?: Triple(
        BannerServer(context.getString(R.string.banner_api_base_url)).start(),
        EventLogServer.fromToggleData(context.getString(R.string.remote_config_toggle_data)).start(),
        UploadServer(URI(context.getString(R.string.upload_api_base_url)).port).start(),
    ).also { started = it }

    val banner get() = started!!.first
    val eventLog get() = started!!.second
}
