/*
 * Covers what MainActivity does once its page is up. This includes URL overrides for outside
 * schemes and the WebChromeClient file chooser, popup windows, fullscreen views and geolocation
 * prompts. It also covers back presses, permission results, the notice channel, a story share and
 * deferred deep links. Calls come from the recorded WebViewClient and WebChromeClient shadows, or
 * from the page side through the bridge's postMessage. Results are read as started intents or as
 * scripts recorded by PageWebView.
 */
package co.kr.garrera.android.main

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import co.kr.garrera.android.ConsumingFrameLayout
import co.kr.garrera.android.DeeplinkLauncher
import co.kr.garrera.android.MainActivity
import com.google.gson.Gson
import host.PageFileChooser
import host.PageWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What the page and the system do with the main screen once it is up. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class, PageFileChooser::class])
class MainPageTest : MainScreenBase() {
    /**
     * The bridge message is JSON with an action and a message that is itself JSON-encoded, so the
     * payload is encoded twice.
     */
    private fun post(action: String, message: Any?) =
        bridge.postMessage(Gson().toJson(mapOf("action" to action, "message" to Gson().toJson(message))))

    /**
     * Removes the intent it returns from the queue, so each call sees the next start, and null
     * once none is left.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun navigationRulesSendOutsideSchemesToTheirApps() {
        launch()
        waitFor { loadedUrl() != null }
        val web = activity.viewBinding.webView
        val client = shadowOf(web).webViewClient
        // A true result means the app handled the URL itself and the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345678"))
        assertEquals(Intent.ACTION_DIAL, started()!!.action)
        // A market link is handed on with its scheme unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.kakao.talk"))
        assertEquals("market", started()!!.data!!.scheme)
        // An intent URL naming a package is expected to end on that package's store page.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://open#Intent;scheme=kakaotalk;package=com.kakao.talk;end"))
        assertEquals("market://details?id=com.kakao.talk", started()!!.dataString)
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://open#Intent;scheme=kakaotalk")) // cut short: ignored
        assertTrue(!client.shouldOverrideUrlLoading(web, "https://service.example/next"))
        // Nothing was queued by the cut-short intent URL or by the https link, which the WebView
        // keeps loading itself.
        assertNull(started())
        assertTrue(client.onRenderProcessGone(web, null)) // handled: the screen comes back with a new WebView
    }

    @Test
    fun webChromeOpensTheFileChooserAndShowsFullscreenVideo() {
        launch()
        waitFor { loadedUrl() != null }
        val chrome = shadowOf(activity.viewBinding.webView).webChromeClient
        var chosen: Array<Uri>? = null
        chrome.onShowFileChooser(activity.viewBinding.webView, { chosen = it }, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        // The picked content URI reaches the page callback as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals(Uri.parse("content://media/1"), chosen!!.single())
        var answers = 0
        chrome.onShowFileChooser(activity.viewBinding.webView, { answers++ }, null)
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, null)
        shadowOf(activity).callOnActivityResult(2020, Activity.RESULT_CANCELED, null) // a later result answers the chooser no more
        // The cancel answered the callback once, and the late result added nothing.
        assertEquals(1, answers)

        // The transport carries the new WebView back to the caller, so the popup can be read from
        // window.obj after onCreateWindow.
        val window = Message.obtain(Handler(Looper.getMainLooper()), 0, activity.viewBinding.webView.WebViewTransport())
        assertTrue(chrome.onCreateWindow(activity.viewBinding.webView, false, true, window))
        val popup = (window.obj as WebView.WebViewTransport).webView
        // A link opened in the popup is expected to leave the app.
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, "https://other.example/w")
        assertEquals("https://other.example/w", started()!!.dataString)

        val video = View(activity)
        // The custom view is shown inside a ConsumingFrameLayout added to the decor view, which is
        // removed again on hide.
        chrome.onShowCustomView(video, object : WebChromeClient.CustomViewCallback { override fun onCustomViewHidden() {} })
        val decor = activity.window.decorView as FrameLayout
        assertTrue((0 until decor.childCount).any { decor.getChildAt(it) is ConsumingFrameLayout })
        chrome.onHideCustomView()
        assertTrue((0 until decor.childCount).none { decor.getChildAt(it) is ConsumingFrameLayout })

        // Starts as true, so the first assert proves the callback really ran with false.
        var allowed = true
        chrome.onGeolocationPermissionsShowPrompt("https://service.example", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        assertFalse(allowed) // not held yet: refused now, the page hears of a grant later
        // Granting the permission on the shadow application makes the next prompt answer true at
        // once.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://service.example", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        assertTrue(allowed)
    }

    @Test
    fun backPressGoesToThePageThenTheHistoryThenCloses() {
        launch()
        pageBoots()
        // While deferred, a back press goes to the page as the script below instead of to the
        // history.
        bridge.deferBackPress()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("__ct.onBackPressed()", PageWebView.scripts.last())
        bridge.releaseBackPressDefer()
        // With the defer released, a history entry is used first, with one goBack, and the
        // activity stays open.
        shadowOf(activity.viewBinding.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.viewBinding.webView).goBackInvocations)
        assertTrue(!activity.isFinishing)
        shadowOf(activity.viewBinding.webView).setCanGoBack(false)
        // With no history left, back finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun permissionResultsReachThePage() {
        launch()
        pageBoots()
        // A grant and a denial reach the page as the strings "true" and "false".
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.onRequestPermissionsResult(3, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(PageWebView.scripts.contains("__ct.onGeolocationPermissionChanged(\"true\")"))
        assertTrue(PageWebView.scripts.contains("__ct.onContactsPermissionChanged(\"false\")"))
    }

    @Test
    fun afterTheSplashTheNoticeChannelExistsAndNotificationsAreAsked() {
        launch()
        pageBoots()
        // Each idle(100) moves the clock forward, letting the splash delay pass until the
        // notification permission request is made.
        waitFor { idle(100); shadowOf(activity).lastRequestedPermission != null }
        val notifications = activity.getSystemService(NotificationManager::class.java)
        // The channel id is the package name followed by -Notice.
        assertNotNull(notifications.getNotificationChannel("${activity.packageName}-Notice"))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission?.requestedPermissions?.single())
    }

    @Test
    fun storyShareSendsACropOfThePageToInstagram() {
        launch()
        pageBoots()
        // Asks for a 100x100 crop at (10, 10) as a story share, naming onShared as the page
        // callback.
        post("shareToInstagram", mapOf("left" to 10, "top" to 10, "width" to 100, "height" to 100, "type" to "story", "callbackFunction" to "onShared"))
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val share = started()!!
        assertEquals("com.instagram.share.ADD_TO_STORY", share.action)
        // The image is shared through the app's own FileProvider authority.
        assertEquals("co.kr.garrera.android.fileprovider", share.data!!.authority)
        // The callback receives an empty JSON object as a quoted string.
        assertEquals("onShared(\"{}\")", PageWebView.scripts.last())
    }

    @Test
    fun adjustDeferredDeepLinkReopensTheMainScreenAtItsUrl() {
        launch()
        waitFor { loadedUrl() != null }
        // Given a custom-scheme link, the launcher is expected to start MainActivity from the
        // application. That intent is then launched, and the page loads the link as https with the
        // same host, path and query.
        DeeplinkLauncher(activity.application).launchReceivedDeeplink(Uri.parse("sampleapp://service.example/coupon?c=9"))
        val reopen = shadowOf(activity.application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, reopen.component!!.className)
        launch(reopen)
        waitFor { loadedUrl() != null }
        assertEquals("https://service.example/coupon?c=9", loadedUrl())
    }

    @Test
    fun locationSettingsCheckAndReviewAskPlayServicesAndStayQuietWithoutThem() {
        launch()
        waitFor { loadedUrl() != null }
        activity.checkLocationSettings()
        activity.requestInAppReview()
        // waitFor { true } returns after one idle, which lets both calls run on the main looper
        // without Play services present.
        waitFor { true }
        assertNull(started())
        assertTrue(!activity.isFinishing)
    }
}
