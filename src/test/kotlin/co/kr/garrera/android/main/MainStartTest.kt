/*
 * Launches MainActivity against the test servers and checks how it starts. It covers the WebView
 * setup and first URL, how VIEW intents and the url_android extra become page URLs, and the splash
 * banner until the page is up. It also covers the stored device id and the full-image and video
 * banners. Banner tests replace the server's banner list before launch, because the banner is
 * fetched as the activity starts.
 */
package co.kr.garrera.android.main

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import co.kr.garrera.android.PlayerState
import co.kr.garrera.android.R
import host.PageFileChooser
import host.PageWebView
import host.Servers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start, the splash banner and its dismissal, the stored ids. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class, PageFileChooser::class])
class MainStartTest : MainScreenBase() {
    @Test
    fun launchSetsUpTheWebViewAndLoadsThePageAfterTheUpdateCheck() {
        launch()
        waitFor { loadedUrl() != null }
        // The whole URL must be the service root with only log_trace_id, equal to the activity's
        // own id.
        assertTrue(loadedUrl(), Regex("https://service\\.example\\?log_trace_id=${activity.logTraceId}").matches(loadedUrl()!!))
        val web = shadowOf(activity.viewBinding.webView)
        // Each of the three JavaScript interfaces must be registered.
        for (name in listOf("CtAppHost", "appsFlyer", "adjust")) assertNotNull(name, web.getJavascriptInterface(name))
        assertTrue(activity.viewBinding.webView.settings.javaScriptEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.viewBinding.webView.settings.mixedContentMode)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS != 0)
    }

    @Test
    fun viewIntentsOpenTheirUrl() {
        // The custom scheme is rewritten to https, keeping host, path and query.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("sampleapp://service.example/event/7?ref=push")))
        waitFor { loadedUrl() != null }
        assertEquals("https://service.example/event/7?ref=push", loadedUrl())

        // Delivered as a new intent to the running activity. The short link is expected to load on
        // the links host with log_trace_id added.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://garrera.onelink.me/ab12")))
        assertTrue(loadedUrl()!!.startsWith("https://links.example/ab12?log_trace_id="))

        // The extra is applied by calling both steps directly. Since this URL already has a query,
        // log_trace_id is joined with &.
        controller.newIntent(Intent().putExtra("url_android", "https://service.example/notice?id=3"))
        activity.applyUrlAndroidExtra()
        activity.handleIntent(activity.intent)
        assertTrue(loadedUrl()!!.startsWith("https://service.example/notice?id=3&log_trace_id="))
    }

    @Test
    fun splashShowsTheServerBannerAndGoesWhenThePageIsUp() {
        launch()
        val binding = activity.viewBinding
        waitFor { binding.bannerImage.visibility == View.VISIBLE && binding.bannerImage.drawable != null }
        // The banner request must ask for the APP_SPLASH placement.
        assertTrue(Servers.banner.requests.last().contains("APP_SPLASH"))
        pageBoots()
        // 3 s of clock time lets the splash finish hiding after the page is up.
        idle(3000)
        assertEquals(View.GONE, binding.splashContainer.visibility)
        assertEquals(View.VISIBLE, binding.relativeContainer.visibility)
    }

    @Test
    fun deviceIdLandsInThePreferences() {
        launch()
        val prefs = activity.getSharedPreferences(activity.getString(R.string.PREF_NAME), 0)
        // There is no assert: waitFor fails the test if deviceId never appears.
        waitFor { prefs.getString("deviceId", null) != null }
    }

    @Test
    fun fullImageBannerFadesInAndAVideoWithoutAFirstFrameFallsBackToItsKeyVisual() {
        Servers.banner.banners.apply { clear(); add(Servers.banner.banner("FULL")) }
        launch()
        waitFor { activity.viewBinding.fullImage.drawable != null }
        // 300 ms of clock time lets the fade reach full alpha.
        idle(300)
        assertEquals(1f, activity.viewBinding.fullImage.alpha)

        Servers.banner.banners.apply { clear(); add(Servers.banner.banner("VIDEO")) }
        // A second launch replaces the controller, so activity now refers to the activity showing
        // the video banner.
        launch()
        waitFor { activity.viewBinding.videoContainer.visibility == View.VISIBLE }
        // 3.5 s of clock time passes before the key visual fallback is awaited.
        idle(3500)
        waitFor { activity.splashState == PlayerState.KEY_VISUAL_FALLBACK && activity.viewBinding.keyVisualImage.drawable != null }
        assertEquals(View.VISIBLE, activity.viewBinding.keyVisualImage.visibility)
    }
}
