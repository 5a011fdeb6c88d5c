/*
 * Exercises the main activity's WebBridge one action at a time: the direct probe methods, actions
 * that start other apps or system screens, the media picker, stored values and ids, notification
 * state, config, screen-capture logging and callback-name checks. Every action goes through
 * BridgeTestBase.post. The outcome is read either from the intent the activity started
 * (nextStarted) or from the last JavaScript the web view evaluated (lastCall, lastJson), and
 * reading it idles the main looper first. One test starts an EventLogServer from the app's toggle
 * data to catch a logged event.
 */
package co.kr.garrera.android

import android.content.Intent
import android.provider.CalendarContract
import android.provider.MediaStore
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import servers.EventLogServer

@RunWith(RobolectricTestRunner::class)
class WebBridgeTest : BridgeTestBase() {

    @Test
    fun probesBackPressDeferAndWebAppInitialized() {
        assertTrue(bridge.isAndroid())
        assertTrue(bridge.supportsLocationStream())
        // Clearing the flag first proves that webAppInitialized is what sets it; idle runs the
        // work it posts to the main looper.
        activity.webViewReady.set(false)
        bridge.webAppInitialized()
        idle()
        assertTrue(activity.webViewReady.get())
        bridge.deferBackPress()
        // While deferred, Back is passed to the page as __ct.onBackPressed() with no argument, so
        // lastCall returns null. After release, Back reaches the default handler and finishes the
        // activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(lastCall("__ct.onBackPressed"))
        bridge.releaseBackPressDefer()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun outsideAppsAndSettings() {
        post("requestOpenSetting")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)
        post("requestOpenNotificationSetting")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted().action)
        // The package is not installed, so the page hears "false", yet an intent carrying the URL
        // is still started.
        post("openApplicationURL", mapOf("url" to "other://open", "package_name" to "com.not.installed", "callback_function" to "onApp"))
        assertEquals("false", lastCall("onApp"))
        assertEquals("other://open", nextStarted().dataString)
        // calendar and reservation_visit_calendar read their start time from different keys,
        // visitDateStart and eventStart; both must end up as the insert intent's begin time.
        post("calendar", mapOf("visitDateStart" to 1000L, "visitDateEnd" to 2000L, "title" to "Visit", "description" to "d", "eventLocation" to "l"))
        assertEquals(1000L, nextStarted().getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        post("reservation_visit_calendar", mapOf("eventStart" to 3000L, "eventEnd" to 4000L, "title" to "Res", "description" to "d", "eventLocation" to "l"))
        assertEquals(3000L, nextStarted().getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        post("share", mapOf("url" to "https://x.example", "subject" to "Look", "shareTitle" to "Share"))
        // share starts a chooser, so the send intent with the subject and text is nested inside it
        // as EXTRA_INTENT.
        val send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("https://x.example", send.getStringExtra(Intent.EXTRA_TEXT))
        // Nothing is checked for showRatingPopup beyond the post returning without an exception.
        post("showRatingPopup")
        shadowOf(activity.application).checkActivities(true) // no app handles the link: nothing starts, the page still hears
        post("openApplicationURL", mapOf("url" to "other://open", "package_name" to "com.not.installed", "callback_function" to "onApp2"))
        assertEquals("false", lastCall("onApp2"))
    }

    @Test
    fun mediaPickerAndRecommendations() {
        // The options include isIncludeVideos set to true; idle lets the picker launch run before
        // the started-for-result intent is read.
        post("image", mapOf("resize_pixel_length" to 1080, "thumb_option_name" to "t", "file_upload_max_cnt" to 5,
            "video_upload_max_cnt" to 1, "file_upload_path" to "review", "isIncludeVideos" to true, "callback_function" to "returnReviewPhotos"))
        idle()
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(activity).nextStartedActivityForResult.intent.action)
        post("requestRecommendMediaList", mapOf("imageSize" to 100, "maxCount" to 5, "callbackFunction" to "onRecommend"))
        // No media is seeded in this test, so the recommendation list reports a totalCount of 0.
        assertEquals(0, lastJson("onRecommend").getInt("totalCount"))
    }

    @Test
    fun storedDataAndIds() {
        post("saveStoreData", mapOf("key" to "k", "value" to "v", "callback_function" to "onSaved"))
        assertEquals("true", lastCall("onSaved"))
        post("getStoreData", mapOf("key" to "k", "callback_function" to "onData"))
        assertEquals("v", lastCall("onData"))
        // The first checkFirstAppAccess call reports true and records the access, so the second
        // call reports false.
        post("checkFirstAppAccess", mapOf("callbackFunction" to "onFirst"))
        assertTrue(lastJson("onFirst").getBoolean("isFirstAppAccess"))
        post("checkFirstAppAccess", mapOf("callbackFunction" to "onFirst"))
        assertFalse(lastJson("onFirst").getBoolean("isFirstAppAccess"))
        // commit writes synchronously, so the ids are in place before the next actions read them.
        prefs().edit().putString("amplitudeDeviceId", "amp-1").putString("adjustAdId", "adj-1").putString("googleAdId", "g-1").commit()
        post("requestDeviceId", mapOf("callback_function" to "onId"))
        assertEquals(prefs().getString("deviceId", ""), lastCall("onId"))
        post("requestAmplitudeDeviceId", mapOf("callback_function" to "onAmp"))
        assertEquals("amp-1", lastCall("onAmp"))
        post("requestAdjustID", mapOf("callbackFunction" to "onAdjust"))
        // requestAdjustID answers with the googleAdId value under deviceID, not the adjustAdId
        // value; the test pins that choice.
        assertEquals("g-1", lastJson("onAdjust").getString("deviceID"))
        post("requestAppInfo", mapOf("callback_function" to "onInfo"))
        assertTrue(lastJson("onInfo").getBoolean("nativeGeolocationSupported"))
    }

    @Test
    fun notificationState() {
        post("requestNotificationPermissions", mapOf("callback_function" to "onPush"))
        assertTrue(lastJson("onPush").getBoolean("isPushEnabled"))
        // Turning notifications off in the shadow NotificationManager flips isPushEnabled, which
        // shows the answer is read on each call and not cached.
        shadowOf(activity.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        post("requestNotificationPermissions", mapOf("callback_function" to "onPush"))
        assertFalse(lastJson("onPush").getBoolean("isPushEnabled"))
        post("reloadNotification")
        // reloadNotification is expected to show the low_device_alert_version toast in this test
        // environment.
        assertEquals(activity.getString(R.string.low_device_alert_version), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun configCaptureAndVisibility() {
        post("informWebappConfig", mapOf("tab" to "home"))
        assertEquals("home", activity.webAppConfig["tab"])
        post("detectScreenCapture", mapOf("scroll" to "10", "recentImpr" to "a", "textContent" to "t"))
        val toggleData = activity.getString(R.string.remote_config_toggle_data)
        // The same toggle data seeds the PREF_NAME preferences and starts the log server, so both
        // sides use one configuration.
        activity.getSharedPreferences(activity.getString(R.string.PREF_NAME), 0).edit().putString("toggle_data", toggleData).commit()
        val logs = EventLogServer.fromToggleData(toggleData).start()
        try {
            post("requestWebViewLog", mapOf("logTraceId" to "t", "webviewParams" to mapOf("a" to "b"), "webEventType" to "click"))
            // The log is sent in the background, so this waits up to about five seconds; the
            // finally block stops the server even if the assertion fails.
            for (i in 0 until 50) if (logs.logs.isEmpty()) Thread.sleep(100)
            assertTrue(logs.logs.single().contains("webview_event"))
        } finally {
            logs.stop()
        }
        activity.splashDismissed = true
        activity.splashUiHidden = true
        // Posted raw, with callbackFunction at the top level instead of inside message; with both
        // splash flags set, the page is called with no argument.
        bridge.postMessage("""{"action":"requestWebViewVisibility","callbackFunction":"onVisible"}""")
        assertNull(lastCall("onVisible"))
    }

    @Test
    fun invalidCallbackNamesAreRefusedWithoutCallingThePage() {
        // Names that are not plain identifiers (a call expression, a semicolon, a leading digit or
        // an empty string) get this reply back from postMessage and nothing is evaluated, which
        // the mark check confirms.
        val refused = """{"result":"invalid callback function name"}"""
        mark()
        assertEquals(refused, post("kakaoLogin", mapOf("callback_function" to "alert('x')")))
        assertEquals(refused, post("requestDeviceId", mapOf("callback_function" to "a;b")))
        assertEquals(refused, post("subscribeHeading", mapOf("callbackFunction" to "1x")))
        assertEquals(refused, post("requestGeolocation", mapOf("requestId" to "r", "callbackFunction" to "")))
        // A missing requestId is refused with its own reply.
        assertEquals("""{"result":"invalid requestId"}""", post("requestContactList", mapOf("callbackFunction" to "onC")))
        assertEquals("mark", lastJs())
        // A save without a value reports "false", and reading a missing key calls the page with no
        // argument.
        post("saveStoreData", mapOf("key" to "k", "callback_function" to "onSaved"))
        assertEquals("false", lastCall("onSaved"))
        post("getStoreData", mapOf("key" to "missing", "callback_function" to "onData"))
        assertNull(lastCall("onData"))
    }
}
