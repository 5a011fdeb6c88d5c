package host

import android.content.Context
import co.kr.garrera.android.R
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
        if (upload) UploadServer(URI(context.getString(R.string.upload_api_base_url)).port).start()
    }

    val banner get() = started!!.first
    val eventLog get() = started!!.second
}
