/*
 * Runs MainActivity through MainScreenBase with the page and file chooser shadows. It covers the
 * Play update gate, the watchdog dialog after a failed load, event logs sent to the test log
 * server, and the app status scripts pushed into the page. Remote config values are written into
 * FirebaseRemoteConfig's serverValues map before launch and cleared after each test, so a minimum
 * version set in one test cannot leak into the next.
 */
package co.kr.garrera.android.main

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import app.dispatch2.CallbackDispatcher
import co.kr.garrera.android.MainActivityResultHandler
import co.kr.garrera.android.R
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import host.PageFileChooser
import host.PageWebView
import host.Servers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The update gate, the watchdog, event logging and app status calls. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class, PageFileChooser::class])
class MainGateTest : MainScreenBase() {
    @After
    fun clearServerValues() = FirebaseRemoteConfig.getInstance().serverValues.clear()

    /** What Play answers: an update that may run immediately. */
    private fun offerUpdate(): FakeAppUpdateManager {
        // Swapped in after launch. Its update info result goes through the same CallbackDispatcher
        // and MainActivityResultHandler pair, and the idle delivers that success listener.
        val play = FakeAppUpdateManager(activity)
        // Offers version code 200 as an immediate update.
        play.setUpdateAvailable(200, AppUpdateType.IMMEDIATE)
        activity.mAppUpdateManager = play
        play.appUpdateInfo.addOnSuccessListener(CallbackDispatcher(28, MainActivityResultHandler(activity, 4)))
        shadowOf(Looper.getMainLooper()).idle()
        return play
    }

    @Test
    fun anUpdateAboveTheMinimumVersionStartsTheImmediateFlowAndItsCancelClosesTheApp() {
        // Set before launch so the activity reads 200 as the minimum.
        FirebaseRemoteConfig.getInstance().serverValues["android_min_version_code"] = "200"
        launch()
        waitFor { loadedUrl() != null } // Play is not installed here: the check fails and the page loads
        val play = offerUpdate()
        assertTrue(play.isImmediateFlowVisible)

        shadowOf(activity).callOnActivityResult(10, Activity.RESULT_CANCELED, null) // the user cancels the update
        // A cancelled required update shows the UPDATE_CANCELED toast and finishes the activity.
        assertEquals(activity.getString(R.string.UPDATE_CANCELED), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anUpdateThatIsNotRequiredStillLoadsThePage() {
        launch()
        waitFor { loadedUrl() != null }
        // Replaces the loaded URL, so the later check proves the service page was loaded again
        // after the offer and is not left over from launch.
        activity.viewBinding.webView.loadUrl("about:blank")
        val play = offerUpdate() // the minimum version stays the app's default, 191
        assertTrue(!play.isImmediateFlowVisible)
        assertTrue(loadedUrl()!!.startsWith("https://service.example?log_trace_id="))
    }

    @Test
    fun aPageThatFailsToLoadMakesTheWatchdogReportAFatalErrorWhoseButtonClosesTheApp() {
        launch()
        waitFor { loadedUrl() != null }
        val web = activity.viewBinding.webView
        // A minimal main-frame GET for the URL the page loaded, which is the shape onReceivedError
        // expects.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(loadedUrl())
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(web).webViewClient.onReceivedError(web, request, error)
        // Moves the main looper clock forward 11 s so delayed work scheduled after the error runs.
        idle(11_000)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val buttons = ArrayList<android.view.View>()
        dialog.window!!.decorView.findViewsWithText(buttons, activity.getString(R.string.fatal_error_button), android.view.View.FIND_VIEWS_WITH_TEXT)
        // single() also asserts that exactly one view shows the fatal error button text.
        buttons.single().performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eventLogsReachTheLogServerOnceRemoteConfigTurnedThemOn() {
        launch()
        pageBoots()
        waitFor { Servers.eventLog.logs.isNotEmpty() }
        // Each log is a JSON string, and only the first one is checked.
        val log = JSONObject(Servers.eventLog.logs.first())
        assertEquals(activity.logTraceId, log.getString("logTraceId"))
        assertEquals("Android", log.getString("osType"))
    }

    @Test
    fun pauseAndResumeTellThePage() {
        launch()
        pageBoots()
        // Pause then stop sends the app to the background; restart then resume brings it back.
        controller.pause().stop()
        controller.restart().resume()
        idle()
        // JSONObject.quote turns the status JSON into a quoted JavaScript string literal, so the
        // page receives a string argument.
        assertTrue(PageWebView.scripts.contains("onAppStatusChange(${JSONObject.quote("{\"status\":\"BACKGROUND\"}")})"))
        assertEquals("onAppStatusChange(${JSONObject.quote("{\"status\":\"FOREGROUND\"}")})", PageWebView.scripts.last())
        // An invalid function name must not produce any script.
        activity.callJsFunction("not a name", null)
        idle()
        assertNull(PageWebView.scripts.firstOrNull { it.startsWith("not a name") })
    }
}
