/*
 * Shared base for the main screen tests. startServers resets the test servers and the recorded
 * scripts before each test, and launch builds MainActivity through Robolectric. The helpers drive
 * the main looper and the page's boot steps. Tests call launch first, because controller,
 * activity, loadedUrl and bridge only work after it.
 */
package co.kr.garrera.android.main

import android.content.Intent
import android.os.Looper
import co.kr.garrera.android.MainActivity
import co.kr.garrera.android.WebBridge
import host.PageWebView
import host.Servers
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit

/** Starts MainActivity against the stubs/ servers, with the web engine played by host.PageWebView. */
abstract class MainScreenBase {
    lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the controller each time, so after a second launch it returns the new activity.
     */
    val activity: MainActivity get() = controller.get()

    @Before
    fun startServers() {
        Servers.start(RuntimeEnvironment.getApplication())
        // Every test starts with a single IMAGE banner, which a test may replace before launch.
        Servers.banner.banners.apply { clear(); add(Servers.banner.banner("IMAGE")) }
        Servers.eventLog.logs.clear()
        PageWebView.scripts.clear()
    }

    fun launch(intent: Intent? = null): MainActivity {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    /**
     * With 0, only tasks already due run. A positive value moves the clock forward so that delayed
     * posts fire.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)

    /** Lets background work (HTTP, Glide, Play services) finish until [done]. */
    fun waitFor(done: () -> Boolean) {
        // 200 rounds with 25 ms sleeps give background threads about 5 s before the test fails.
        repeat(200) {
            idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /**
     * Null until the activity has called loadUrl on its WebView.
     */
    fun loadedUrl(): String? = shadowOf(activity.viewBinding.webView).lastLoadedUrl

    val bridge get() = shadowOf(activity.viewBinding.webView).getJavascriptInterface("CtAppHost") as WebBridge

    /** The page's part: its ct_main.js loads, the page finishes, then it reports webAppInitialized. */
    fun pageBoots() {
        waitFor { loadedUrl() != null }
        val web = activity.viewBinding.webView
        val client = shadowOf(web).webViewClient
        client.onLoadResource(web, "https://service.example/static/ct_main.js")
        client.onPageFinished(web, loadedUrl())
        bridge.webAppInitialized()
        idle()
    }
}
