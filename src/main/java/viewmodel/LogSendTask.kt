/*
 * A suspend function object that builds a RequestEventLog from its fields, serializes it with the
 * shared Gson and sends it as a blocking OkHttp POST. The request goes out through MainViewModel's
 * shared client.
 */
package viewmodel

import co.kr.garrera.android.AppGlobals
import co.kr.garrera.android.model.RequestEventLog
import co.kr.garrera.android.model.WebviewEventInfo
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.coroutines.Continuation

/** POSTs one app event (RequestEventLog as JSON) to the log API; a failed send is dropped. */
class LogSendTask(
    val logApiUrl: String,
    val traceType: String,
    val logTraceId: String,
    val info: WebviewEventInfo?,
    val networkType: String,
    val webviewUrl: String,
    val completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val log = RequestEventLog(
            traceType = traceType,
            logTraceId = logTraceId,
            webviewEventInfo = info,
            networkType = networkType,
            webviewUrl = webviewUrl,
        )
        // The JSON is sent with the application/json media type.
        val body = AppGlobals.gson.toJson(log).toRequestBody("application/json".toMediaType())
        try {
            // execute blocks the calling thread, so this has to run off the main thread; the
            // response is closed without being read, so any status, including an error status,
            // counts as done.
            MainViewModel.http.newCall(Request.Builder().url(logApiUrl).post(body).build()).execute().close()
        } catch (e: Exception) {
        }
    }
}
