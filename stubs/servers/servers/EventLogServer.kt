package servers

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the event-log API (own code; the real one can't be had), on 127.0.0.1 at the port of the logApiUrl
 * in the app's remote_config_toggle_data setting. POST <logApiUrl path> stores the RequestEventLog body in [logs]
 * and answers 200; GET on it answers the stored logs as a JSON array.
 */
class EventLogServer(val logApiUrl: String) : LocalServer(URI(logApiUrl).port, URI(logApiUrl).path) {
    val logs = CopyOnWriteArrayList<String>()

    override fun handle(exchange: HttpExchange) {
        val answer = if (exchange.requestMethod == "POST") {
            logs.add(exchange.requestBody.readBytes().decodeToString())
            "{}"
        } else {
            logs.joinToString(",", "[", "]")
        }
        send(exchange, "application/json", answer.toByteArray())
    }

    fun start() = apply { server.start() }

    companion object {
        /** The server of the logApiUrl that a toggle_data value (Remote Config JSON) names. */
        fun fromToggleData(toggleData: String) =
            EventLogServer(JsonParser.parseString(toggleData).asJsonObject.get("logApiUrl").asString)
    }
}
