package host

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import app.ui.AppUtils
import co.kr.garrera.android.R
import co.kr.garrera.android.imageselect.TestMediaProvider
import android.os.Looper
import android.view.View
import co.kr.garrera.android.MainActivity
import co.kr.garrera.android.WebBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the app under Robolectric as its users do (README: `mvn ... -Dtest=AppStart -Dstart.args="..."`).
 * Arguments, space separated: uri=<VIEW intent data> | page=<file of the page's messages> | photos=<file,file> |
 * banner=IMAGE|FULL|VIDEO|NONE (the campaign the banner server has) | out=<dir for the screens' PNGs>.
 * A page line is a JSON {action, message} posted to CtAppHost, a bridge method name (webAppInitialized,
 * deferBackPress, ...), `back` (the user presses back), `cancel` (the user cancels the upload dialog), `click <id>`
 * (the user taps the view of that id name on the screen in front) or `wait <ms>`.
 * The start plays the web engine (the page loads when the app loads it) and the system (the device is online on
 * wi-fi; activities the app starts run and their results go back; the photo picker answers with the photos as
 * content:// URIs of the media provider) and prints each JS call and each started intent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class, PageFileChooser::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val args = System.getProperty("start.args", "").split(" ").filter { "=" in it }
        .associate { it.substringBefore("=") to it.substringAfter("=") }
    private val out = File(args["out"] ?: "target/screens").apply { mkdirs() }
    private var screens = 0
    /** Screens the app opened for a result and that are still up: (screen, its request, the screen that asked). */
    private val open = ArrayDeque<Triple<Activity, Intent, Activity>>()

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Servers.start(app, upload = true)
        TestMediaProvider.install()
        Servers.online(app)
        Servers.banner.banners.clear()
        args["banner"].let { if (it != "NONE") Servers.banner.banners.add(Servers.banner.banner(it ?: "IMAGE")) }
        PageWebView.onScript = { println("JS      $it") }
        val intent = args["uri"]?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle(main) { shadowOf(main.viewBinding.webView).lastLoadedUrl != null }
        val web = main.viewBinding.webView
        println("PAGE    ${shadowOf(web).lastLoadedUrl}")
        settle(main, 3000)
        screen(main, "splash")
        shadowOf(web).webViewClient.run {
            onLoadResource(web, "https://${co.kr.garrera.android.AppGlobals.defaultDomain}/static/ct_main.js")
            onPageFinished(web, shadowOf(web).lastLoadedUrl)
        }
        val bridge = shadowOf(web).getJavascriptInterface("CtAppHost") as WebBridge
        args["page"]?.let { File(it).readLines() }.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            println("PAGE <- $line")
            when {
                line.startsWith("{") -> bridge.postMessage(line)?.let { println("PAGE -> $it") }
                line == "back" -> main.onBackPressedDispatcher.onBackPressed()
                line == "cancel" -> AppUtils.uploadDialog.findViewById<View>(R.id.uploadCancelText)!!.performClick()
                line.startsWith("click ") -> (open.lastOrNull()?.first ?: main).let {
                    it.findViewById<View>(it.resources.getIdentifier(line.removePrefix("click "), "id", it.packageName)).performClick()
                }
                line.startsWith("wait ") -> settle(main, line.removePrefix("wait ").toLong())
                else -> WebBridge::class.java.getMethod(line).invoke(bridge)
            }
            settle(main, 500)
        }
        settle(main, 3000)
        screen(main, "main")
        println("SPLASH  ${if (main.viewBinding.splashContainer.visibility == View.GONE) "gone" else "showing"}; finishing=${main.isFinishing}")
        println("LOGS    ${Servers.eventLog.logs.size} event log(s) on the log server")
    }

    /** Runs the main looper [millis] (or until [done]) while background work finishes; plays the started activities. */
    private fun settle(activity: Activity, millis: Long = 0, done: () -> Boolean = { false }) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = millis
        repeat(400) {
            looper.idleFor(java.time.Duration.ofMillis(minOf(left, 100)))
            left -= minOf(left, 100)
            system(activity)
            open.toList().forEach { system(it.first); TestMediaProvider.prepareVideos(it.first) }
            closeFinished()
            if (done() || (left <= 0 && it > 10)) return
            Thread.sleep(10)
        }
    }

    private fun system(activity: Activity) {
        val shadow = shadowOf(activity)
        val started = shadow.nextStartedActivityForResult
        val plain = shadow.nextStartedActivity // also lists the one started for a result
        if (started == null) return plain?.let { println("INTENT  $it") } ?: Unit
        val request = started.intent
        println("INTENT  $request (for result ${started.requestCode})")
        val photos = args["photos"]?.split(",")?.map { TestMediaProvider.pick(File(it).name, File(it).readBytes()) }.orEmpty()
        val own = request.component?.className?.let { Class.forName(it) }
        val front = open.lastOrNull()?.first ?: activity
        when {
            request.action?.contains("PICK_IMAGES") == true && photos.isNotEmpty() -> {
                val data = Intent().setData(photos.first())
                data.clipData = ClipData.newRawUri(null, photos.first()).apply { photos.drop(1).forEach { addItem(ClipData.Item(it)) } }
                shadow.receiveResult(request, Activity.RESULT_OK, data)
            }
            own != null && Activity::class.java.isAssignableFrom(own) -> {
                @Suppress("UNCHECKED_CAST")
                val screen = Robolectric.buildActivity(own as Class<Activity>, request).setup().get()
                settle(screen, 2000) { screen.isFinishing }
                screen(screen, own.simpleName)
                open.addLast(Triple(screen, request, front))
            }
            else -> shadow.receiveResult(request, Activity.RESULT_CANCELED, null)
        }
        closeFinished()
    }

    /** Hands the result of each opened screen that has finished back to the screen that asked for it. */
    private fun closeFinished() {
        while (open.lastOrNull()?.first?.isFinishing == true) {
            val (screen, request, parent) = open.removeLast()
            println("RESULT  ${shadowOf(screen).resultCode} ${shadowOf(screen).resultIntent?.extras?.keySet()?.sorted()} <- ${screen.javaClass.simpleName}")
            shadowOf(parent).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        }
    }

    /** Writes the screen [activity] shows as a PNG. */
    private fun screen(activity: Activity, name: String) {
        val root = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(out, "%02d-%s.png".format(++screens, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREEN  $file")
    }
}
