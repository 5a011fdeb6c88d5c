package servers

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the upload server (own code; the real one can't be had), on 127.0.0.1 at the port of the app's
 * upload_api_base_url setting. GET v1/upload/{image|video}/ticket?count=N&path=P&contentType=T issues a ticket
 * (SeFileResponse JSON, one itemSpec per requested file, uploadUrl pointing back here); PUT /put/<id> stores the
 * body as file <id> (2xx); GET /files/<id> serves it. tickets, received and files record what came in;
 * ticketStatus, uploadStatus and uploadDelayMillis are switches a test may set.
 */
class UploadServer(val port: Int) : LocalServer(port) {
    class Ticket(val kind: String, val count: Int, val path: String?, val contentType: String?)
    class StoredFile(val path: String?, val contentType: String?, val bytes: ByteArray)

    val tickets = CopyOnWriteArrayList<Ticket>()
    val received = CopyOnWriteArrayList<String>()
    val files = ConcurrentHashMap<String, StoredFile>()
    private val slots = ConcurrentHashMap<String, String?>()

    @Volatile var ticketStatus = 200
    @Volatile var uploadStatus = 200
    @Volatile var uploadDelayMillis = 0L

    fun start() = apply { server.start() }

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val ticket = Regex("/v1/upload/(image|video)/ticket").matchEntire(path)
        when {
            ticket != null && exchange.requestMethod == "GET" -> issueTicket(exchange, ticket.groupValues[1])
            path.startsWith("/put/") && exchange.requestMethod in setOf("PUT", "POST") -> store(exchange, path.removePrefix("/put/"))
            path.startsWith("/files/") && exchange.requestMethod == "GET" -> {
                val file = files[path.removePrefix("/files/")] ?: return exchange.sendResponseHeaders(404, -1)
                send(exchange, file.contentType, file.bytes)
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun issueTicket(exchange: HttpExchange, kind: String) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val count = query["count"]?.toIntOrNull() ?: 0
        tickets.add(Ticket(kind, count, query["path"], query["contentType"]))
        if (ticketStatus !in 200..299) return exchange.sendResponseHeaders(ticketStatus, -1)
        val specs = List(count) {
            val id = UUID.randomUUID().toString()
            slots[id] = query["path"]
            mapOf(
                "id" to id,
                "uploadUrl" to "http://127.0.0.1:$port/put/$id",
                "servingUrl" to "http://127.0.0.1:$port/files/$id",
            )
        }
        val data = mapOf("count" to count, "validUntil" to System.currentTimeMillis() + 3_600_000L, "itemSpecs" to specs)
        send(exchange, "application/json", Gson().toJson(mapOf("resultCode" to "SUCCESS", "message" to "OK", "data" to data)).toByteArray())
    }

    private fun store(exchange: HttpExchange, id: String) {
        received.add(id)
        val bytes = exchange.requestBody.readBytes()
        if (uploadDelayMillis > 0) Thread.sleep(uploadDelayMillis)
        if (!slots.containsKey(id)) return exchange.sendResponseHeaders(404, -1)
        if (uploadStatus !in 200..299) return exchange.sendResponseHeaders(uploadStatus, -1)
        files[id] = StoredFile(slots[id], exchange.requestHeaders.getFirst("Content-Type"), bytes)
        exchange.sendResponseHeaders(200, -1)
    }
}
