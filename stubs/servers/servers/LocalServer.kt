package servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/** What the stand-in servers share: a JDK HttpServer on 127.0.0.1 at [port] that hands each request under [path] to [handle]. */
abstract class LocalServer(port: Int, path: String = "/") {
    protected val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext(path) { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    protected abstract fun handle(exchange: HttpExchange)

    /** Answers 200 with [bytes] of content type [type] (none when null). */
    protected fun send(exchange: HttpExchange, type: String?, bytes: ByteArray) {
        type?.let { exchange.responseHeaders.add("Content-Type", it) }
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    fun stop() = server.stop(0)
}
