package servers

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/**
 * Stand-in for the splash banner API (own code; the real one can't be had), on 127.0.0.1 at the port of the app's
 * banner_api_base_url setting. POST api/v1/banners takes a RequestBannerVO and answers a BannerResponse with the
 * banners of [banners] at the requested position (at most `limit`); GET images/<name>.png serves a solid image
 * (a colour per name), GET videos/splash.mp4 a one-second video. [requests] records the request bodies.
 */
class BannerServer(val baseUrl: String) : LocalServer(URI(baseUrl).port) {
    /** The campaign's banners (BannerData fields); a test or the start may replace them. */
    val banners = CopyOnWriteArrayList<Map<String, Any?>>(listOf(banner("IMAGE")))
    val requests = CopyOnWriteArrayList<String>()

    fun start() = apply { server.start() }

    /** A banner of the campaign: mediaType IMAGE (banner image), FULL (full-screen image) or VIDEO. */
    fun banner(kind: String, seq: Int = 1): Map<String, Any?> = mapOf(
        "bannerSeq" to seq,
        "title" to "splash $kind",
        "position" to "APP_SPLASH",
        "mediaType" to if (kind == "VIDEO") "VIDEO" else "IMAGE",
        "imageUrl" to if (kind == "IMAGE") "${baseUrl}images/banner.png" else null,
        "frontImageUrl" to if (kind == "FULL") "${baseUrl}images/full.png" else null,
        "videoUrl" to if (kind == "VIDEO") "${baseUrl}videos/splash.mp4" else null,
        "thumbnailUrl" to if (kind == "VIDEO") "${baseUrl}images/thumbnail.png" else null,
        "keyVisualUrl" to if (kind == "VIDEO") "${baseUrl}images/keyvisual.png" else null,
        "logoImageUrl" to if (kind == "VIDEO") "${baseUrl}images/logo.png" else null,
        "backgroundColor" to "#FFFFFF",
        "isAdvertisement" to true,
        "videoTopMasking" to false,
    )

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/api/v1/banners" && exchange.requestMethod == "POST" -> {
                val body = exchange.requestBody.readBytes().decodeToString()
                requests.add(body)
                val request = JsonParser.parseString(body).asJsonObject
                val position = request.get("position")?.asString ?: "APP_SPLASH"
                val limit = request.get("limit")?.asInt ?: 1
                val data = banners.filter { it["position"] == position }.take(limit)
                send(exchange, "application/json", Gson().toJson(mapOf("data" to data, "resultCode" to "SUCCESS", "message" to "OK", "displayMessage" to "")).toByteArray())
            }
            path.startsWith("/images/") && path.endsWith(".png") -> send(exchange, "image/png", png(path.removePrefix("/images/").removeSuffix(".png")))
            path == "/videos/splash.mp4" -> send(exchange, "video/mp4", File("stubs/servers/data/splash.mp4").readBytes())
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun png(name: String): ByteArray {
        val colors = mapOf("banner" to Color(0x1565C0), "full" to Color(0xC62828), "thumbnail" to Color(0x2E7D32), "keyvisual" to Color(0x6A1B9A), "logo" to Color(0xF9A825))
        val image = BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = colors[name] ?: Color.GRAY
        g.fillRect(0, 0, 320, 200)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
