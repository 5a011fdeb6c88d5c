/*
 * Receives calls from the web page running in the app's WebView and carries them out with native
 * Android features. The small @JavascriptInterface methods are flags or probes the page calls
 * directly. Most work goes through postMessage, which reads a JSON envelope holding an "action"
 * name and a "message" string, parses that string per action, and dispatches. Replies usually go
 * back asynchronously through callJsFunction, which runs a JavaScript function named by the page
 * after AppGlobals.isValidCallbackName approves it. Login and logout go through authActivity,
 * while everything else uses activity. The bridge also keeps the back-press flag, the last shop
 * visit info and a media list between calls.
 */
package co.kr.garrera.android

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import android.support.v4.media.session.SessionLogger
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import co.kr.garrera.android.model.WebviewEventInfo
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.reflect.TypeToken
import geolocation.GeolocationStreamHelper
import heading.HeadingState
import java.lang.reflect.Type
import logging.AppLogger

/**
 * JavaScript bridge handler for the WebView.
 */

class WebBridge(val activity: MainActivity, val authActivity: MainActivity) {

    /**
     * Set to true by deferBackPress and back to false by releaseBackPressDefer. It is a public
     * var, so the host activity can read it when it handles a back press.
     */
    var backPressDeferred = false

    /**
     * TypeToken keeps the generic type Map<String, Any> at runtime, so Gson builds a typed map.
     * postMessage and informWebappConfig both reuse it. Gson turns JSON numbers in such a map into
     * Double values.
     */
    private val mapType: Type = object : TypeToken<Map<String, Any>>() {}.type
    /**
     * Holds the last value parsed by the setShopVisitInfo action; it stays null until that action
     * succeeds once.
     */
    private var shopVisitInfo: LocationVisitParams? = null
    /**
     * Read-only view of shopVisitInfo for code outside the bridge.
     */
    val visitLocation: LocationVisitParams? get() = shopVisitInfo
    /**
     * Cleared at the start of requestRecommendMediaList and by uploadRecommendedMedia.
     */
    private val recommendedMediaList = ArrayList<Any?>()

    @JavascriptInterface
    fun deferBackPress() {
        backPressDeferred = true
    }

    @JavascriptInterface
    fun releaseBackPressDefer() {
        backPressDeferred = false
    }

    /**
     * Constant probe that lets the page detect it is running inside the Android app.
     */
    @JavascriptInterface
    fun isAndroid(): Boolean = true

    /**
     * Constant capability probe; the page can check it before sending subscribeGeolocation.
     */
    @JavascriptInterface
    fun supportsLocationStream(): Boolean = true

    @JavascriptInterface
    fun webAppInitialized() {
        Log.d("SPLASH_V3", "▶ webAppInitialized() JSI received")
        SessionLogger.log(Log.DEBUG, "WEBAPPI", "webAppInitialized called")
        // Reports init step 2 to the activity. The call runs on the bridge thread, not the UI
        // thread.
        activity.onWebAppInitStep(2)
        // Hiding the indicator changes views, so it is posted to the UI thread instead of running
        // on the JavaScript bridge thread.
        activity.runOnUiThread { activity.hideLoadingIndicator() }
    }

    /**
     * Entry point for every action. It returns a JSON string only on the paths shown below, such
     * as a rejected callback name, and returns null otherwise. Every unknown action also ends with
     * null.
     */
    @JavascriptInterface
    fun postMessage(message: String?): String? {
        SessionLogger.log(Log.DEBUG, "WEBAPPI", message)
        if (message == null) return null

        // Gson returns null for blank input, which ends here with null. Malformed JSON makes Gson
        // throw instead.
        val messageWrapper = AppGlobals.gson.fromJson<Map<String, Any>>(message, mapType) ?: return null
        // The action must be a JSON string; a missing or non-string value makes this cast throw.
        val action = messageWrapper["action"] as String
        // The payload is itself a JSON string nested inside the envelope, so each action parses it
        // a second time into its own shape.
        val body = messageWrapper["message"] as String?

        return when (action) {
            "kakaoLogin" -> {
                // The unchecked cast accepts any JSON object; a body that is not an object ends
                // with null.
                val loginInfo = AppGlobals.gson.fromJson(body, Map::class.java)
                    as? Map<String, Any> ?: return null
                val callbackName = loginInfo["callback_function"] as String? ?: ""
                // A rejected name is reported synchronously as {"result": "invalid callback
                // function name"}, and no JavaScript is run. Most actions below repeat this check
                // in the same form.
                if (!AppGlobals.isValidCallbackName(callbackName)) {
                    return AppGlobals.gson.toJson(
                        mutableMapOf("result" to "invalid callback function name"))
                }
                // The login result arrives later in the lambda and is passed to the page through
                // authActivity. The action itself returns null right away.
                authActivity.authHelper.kakaoLogin { result ->
                    authActivity.callJsFunction(callbackName, result)
                }
                null
            }

            "naverLogin" -> {
                val loginInfo = AppGlobals.gson.fromJson(body, Map::class.java)
                    as? Map<String, Any> ?: return null
                val callbackName = loginInfo["callback_function"] as String? ?: ""
                if (!AppGlobals.isValidCallbackName(callbackName)) {
                    return AppGlobals.gson.toJson(
                        mutableMapOf("result" to "invalid callback function name"))
                }
                // Same flow as kakaoLogin, with the Naver helper and the callback run through
                // authActivity.
                authActivity.authHelper.naverLogin { result ->
                    authActivity.callJsFunction(callbackName, result)
                }
                null
            }

            "requestOpenSetting" -> {
                // The package: URI points the system settings screen at this app's own details
                // page.
                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${activity.packageName}"))
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                // NEW_TASK is set as the only flag; any flags set earlier would be replaced.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
                null
            }

            "openApplicationURL" -> {
                val urlInfo = AppGlobals.gson.fromJson(body, Map::class.java)
                    as? Map<String, Any> ?: return null
                // The intent is built before the install check, so the URL is opened whether or
                // not package_name names an installed app.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlInfo["url"] as String?))
                val packageName = urlInfo["package_name"]
                // Reports to the web app whether the target app is installed
                val isInstalled = if (packageName != null) {
                    try {
                        // API 33 and above use the PackageInfoFlags overload, and older releases
                        // use the deprecated int-flags form. Both throw when the package is not
                        // found, which the catch turns into false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            activity.packageManager.getPackageInfo(
                                packageName as String,
                                PackageManager.PackageInfoFlags.of(0)
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            activity.packageManager.getPackageInfo(packageName as String, 0)
                        }
                        true
                    } catch (e: Exception) {
                        false
                    }
                } else {
                    // With no package_name, the page is told false and the URL is still launched.
                    false
                }
                val callback = urlInfo["callback_function"] as String?
                if (callback != null && !AppGlobals.isValidCallbackName(callback)) {
                    return AppGlobals.gson.toJson(
                        mutableMapOf("result" to "invalid callback function name"))
                }
                // The page gets "true" or "false" as a string before the launch is attempted. If
                // no callback is given, nothing is reported.
                if (callback != null) {
                    activity.callJsFunction(callback, isInstalled.toString())
                }
                // A URL that no installed activity can handle throws ActivityNotFoundException.
                // The throw is only printed, so postMessage still returns null.
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
                null
            }

            "showRatingPopup" -> {
                activity.requestInAppReview()
                null
            }

            "requestOpenNotificationSetting" -> {
                val context = activity
                val intent = android.content.Intent().apply {
                    // Android O and later use the official notification-settings action with
                    // EXTRA_APP_PACKAGE. Older releases use the raw action string with app_package
                    // and app_uid extras.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
                    } else {
                        setAction("android.settings.APP_NOTIFICATION_SETTINGS")
                        putExtra("app_package", context.packageName)
                        putExtra("app_uid", context.applicationInfo.uid)
                    }
                }
                // Any failure to open the screen is ignored; the page gets no reply either way.
                try { context.startActivity(intent) } catch (e: Exception) { }
                null
            }

            "subscribeGeolocation" -> {
                val param = AppGlobals.gson.fromJson(body,
                    GeolocationStreamHelper.SubscribeGeolocationParam::class.java)
                    ?: return null
                if (!AppGlobals.isValidCallbackName(param.callbackFunction)) {
                    return AppGlobals.gson.toJson(
                        mutableMapOf("result" to "invalid callback function name"))
                }
                activity.geolocationHelper.let { helper ->
                    helper.stopUpdates()
                    // The parameters are stored before the permission check, so they are set on
                    // both the granted and the denied branch.
                    helper.pendingParam = param
                    val hostActivity = helper.activity as MainActivity
                    if (ContextCompat.checkSelfPermission(hostActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                        // Without fine-location permission, the callback is cleared and
                        // checkLocationPermission(5) is asked to handle the request. The action
                        // returns without starting updates.
                        helper.callback = null
                        hostActivity.checkLocationPermission(5)
                        return null
                    }
                    // Reached only when fine location is already granted.
                    helper.startUpdates(param)
                }
                null
            }

            "unsubscribeGeolocation" -> {
                activity.geolocationHelper.unsubscribeGeolocationStream()
                null
            }

            "subscribeHeading" -> {
                val param = AppGlobals.gson.fromJson(body,
                    HeadingState.SubscribeHeadingParam::class.java)
                    ?: return null
                if (!AppGlobals.isValidCallbackName(param.callbackFunction)) {
                    return AppGlobals.gson.toJson(
                        mutableMapOf("result" to "invalid callback function name"))
                }
                // After the name check, the parsed parameters go straight to the sensor helper;
                // this action does no permission check.
                activity.sensorHelper.subscribe(param)
                null
            }
            "unsubscribeHeading" -> {
                activity.sensorHelper.unsubscribeHeadingStream()
                null
            }
            "requestGeolocationPermission" -> {
                // On its normal path, this action returns its payload synchronously as {"result":
                // <checkLocationPermission(1) value>}. The other actions return only errors this
                // way.
                val result = activity.checkLocationPermission(1)
                val returnMap = mutableMapOf("result" to result)
                val returnData = AppGlobals.gson.toJson(returnMap)
                SessionLogger.log(Log.DEBUG, "WEBAPPI", returnData)
                returnData
            }

            "requestLocationAuthorizationStatus" -> {
                val data = AppGlobals.gson.fromJson(
                    body, CallbackNameRequest::class.java
                ) ?: return null
                // A body without callback_function still reaches this check with null, and the
                // outcome depends on isValidCallbackName.
                if (!AppGlobals.isValidCallbackName(data.callback_function)) {
                    return AppGlobals.gson.toJson(
                        mapOf("result" to "invalid callback function name"))
                }
                // The status is sent as its label inside {"locationAuthorizationStatus": label}.
                val status = PermissionState.getLocationAuthorizationStatus(activity).label
                val map = mapOf("locationAuthorizationStatus" to status)
                val callback = data.callback_function
                if (callback != null) {
                    activity.callJsFunction(callback, AppGlobals.gson.toJson(map))
                }
                null
            }

            "requestRecommendMediaList" -> {
                // The list is emptied, and the reply always reports an empty list with totalCount
                // 0.
                recommendedMediaList.clear()
                val data = AppGlobals.gson.fromJson(body, ImagePickerParams::class.java)
                val resultMap = mutableMapOf(
                    "recommendMediaList" to emptyList<Any>(),
                    "totalCount" to 0
                )
                // A missing or rejected callback is skipped silently here; no error string is
                // returned, unlike most actions.
                data?.callbackFunction?.takeIf { AppGlobals.isValidCallbackName(it) }?.let { callback ->
                    activity.callJsFunction(callback, AppGlobals.gson.toJson(resultMap))
                }
                null
            }

            "uploadRecommendedMedia" -> {
                recommendedMediaList.clear()
                null
            }

            "loginSuccess" -> {
                val infoMap = AppGlobals.gson.fromJson(body, Map::class.java)
                    as? Map<String, Any> ?: return null
                // A missing, empty or whitespace-only identifier takes the else branch. That
                // branch stores an empty string and leaves SessionLogger's user id unchanged.
                val ctUserIdentifier = infoMap["ctUserIdentifier"] as String?
                if (ctUserIdentifier != null && !ctUserIdentifier.isBlank()) {
                    SessionLogger.setUserId(ctUserIdentifier)
                    activity.getSharedPreferences(
                        activity.getString(R.string.shared_pref_value), Context.MODE_PRIVATE
                    ).edit().putString("ctUserIdentifier", ctUserIdentifier).apply()
                } else {
                    activity.getSharedPreferences(
                        activity.getString(R.string.shared_pref_value), Context.MODE_PRIVATE
                    ).edit().putString("ctUserIdentifier", "").apply()
                }

                // Reads the WebView cookies for the https origin of AppGlobals.domain. getCookie
                // gives null when there are none, and then no cookie is saved.
                val cookie = CookieManager.getInstance().getCookie("https://${AppGlobals.domain}")
                if (cookie != null) {
                    val applicationContext = CtApplication.instance().applicationContext
                    // The application context and the same preference file name are used, so the
                    // cookie lands in the same file as ctUserIdentifier.
                    val editor = applicationContext.getSharedPreferences(
                        CtApplication.instance().applicationContext.getString(R.string.shared_pref_value),
                        Context.MODE_PRIVATE
                    ).edit()
                    editor.putString("cookie", cookie)
                    editor.apply()
                }
                null
            }

            "getTokenWithUUID" -> {
                val data = AppGlobals.gson.fromJson(
                    body, UserCallbackInfo::class.java
                ) ?: return null
                val udid = data.ctUserIdentifier
                // Without a non-blank identifier, the action ends silently before any callback
                // check.
                if (udid == null || udid.isBlank()) return null
                data.callback_function?.let {
                    if (!AppGlobals.isValidCallbackName(it)) {
                        return AppGlobals.gson.toJson(
                            mutableMapOf("result" to "invalid callback function name"))
                    }
                }
                val messaging = FirebaseMessaging.getInstance()
                // The listener fires when the token task finishes, whether it succeeded or failed.
                // The token itself is not passed on: requestPushTokenWithUUID gets only the
                // callback name, which may be null, and the identifier.
                messaging.token.addOnCompleteListener {
                    authActivity.requestPushTokenWithUUID(data.callback_function, udid)
                }
                null
            }

            "calendar" -> {
                val event = AppGlobals.gson.fromJson(
                    body, CalendarRequest::class.java
                )
                // ACTION_INSERT on the Events URI opens the calendar app's new-event screen with
                // these fields filled in. The user still confirms the event there. Begin and end
                // times are milliseconds since the epoch.
                val intent = Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.visitDateStart)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.visitDateEnd)
                    .putExtra(CalendarContract.Events.TITLE, event.title)
                    .putExtra(CalendarContract.Events.DESCRIPTION, event.description)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, event.eventLocation)
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
                activity.startActivity(intent)
                null
            }

            "reservation_visit_calendar" -> {
                val event = AppGlobals.gson.fromJson(
                    body, CalendarEvent::class.java
                )
                // Same insert flow as "calendar", but the body uses CalendarEvent with eventStart
                // and eventEnd as the times.
                val intent = Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.eventStart)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.eventEnd)
                    .putExtra(CalendarContract.Events.TITLE, event.title)
                    .putExtra(CalendarContract.Events.DESCRIPTION, event.description)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, event.eventLocation)
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
                activity.startActivity(intent)
                null
            }

            "share" -> {
                val shareInfo = AppGlobals.gson.fromJson(
                    body, ShareInfo::class.java
                )
                // A plain-text send: the subject goes in EXTRA_SUBJECT and the url as the shared
                // text. The chooser always lets the user pick the target app.
                val shareIntent = Intent()
                shareIntent.setAction(Intent.ACTION_SEND)
                shareIntent.setType("text/plain")
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareInfo.subject)
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareInfo.url)
                activity.startActivity(
                    Intent.createChooser(shareIntent, shareInfo.shareTitle)
                )
                null
            }

            "shareToInstagram" -> {
                val shareData = AppGlobals.gson.fromJson(
                    body, NativeViewRequest::class.java
                ) ?: return null
                // The share is posted to the main looper because this method runs on the bridge
                // thread.
                Handler(Looper.getMainLooper()).post { activity.shareToInstagram(shareData) }
                null
            }

            "logout" -> {
                // Clears the logger user id and the stored identifier first, then signs out of
                // both login providers.
                SessionLogger.setUserId("")
                activity.getSharedPreferences(
                    activity.getString(R.string.shared_pref_value), Context.MODE_PRIVATE
                ).edit().putString("ctUserIdentifier", "").apply()

                authActivity.authHelper.kakaoLogout()
                authActivity.authHelper.naverLogout()
                null
            }

            "requestWebViewLog" -> {
                // Parse and logging errors are swallowed, so a bad log payload never reaches the
                // caller.
                try {
                    val logData = AppGlobals.gson.fromJson(
                        body, WebviewEventInfo::class.java
                    ) ?: return null
                    MainActivity.logAppEvent(activity, "webview_event", logData, "", 4)
                } catch (e: Exception) {
                }
                null
            }

            "image" -> {
                val config = AppGlobals.gson.fromJson(body, MediaUploadConfig::class.java)
                    ?: return null
                // The name is validated only when one is present; a missing callback still opens
                // the picker.
                config.callback_function?.let {
                    if (!AppGlobals.isValidCallbackName(it)) {
                        return AppGlobals.gson.toJson(
                            mutableMapOf("result" to "invalid callback function name"))
                    }
                }
                try {
                    var eventName = ""
                    // Only the two listed callback names map to analytics event names, and any
                    // other name keeps the initial value.
                    when (config.callback_function) {
                        "returnReviewPhotos" -> eventName = "reviewAlbum_view"
                        "returnProfilePhoto" -> eventName = "profileAlbum_view"
                    }
                    val bundle = Bundle()
                    Firebase.analytics.logEvent(eventName, bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The picker opens after the analytics attempt, whether or not that attempt threw.
                activity.openMediaPicker(config)
                null
            }

            "requestNotificationPermissions" -> {
                val data = AppGlobals.gson.fromJson(
                    body, JsCallbackParams::class.java
                ) ?: return null
                // isPushEnabled comes from DeeplinkLauncher's check that all channels are enabled.
                val isPushEnabled = DeeplinkLauncher(activity).allChannelsEnabled()
                // On API 36 and later, canPostPromotedNotifications is looked up by reflection and
                // called on the NotificationManager. Below that, isLiveActivityEnabled is null.
                val isLiveActivityEnabled = if (Build.VERSION.SDK_INT >= 36) {
                    activity.getSystemService(Context.NOTIFICATION_SERVICE)
                        .let { it as NotificationManager }
                        .let { it.javaClass.getMethod("canPostPromotedNotifications").invoke(it) as Boolean }
                } else {
                    null
                }
                val resultMap = mapOf(
                    "isPushEnabled" to isPushEnabled,
                    "isLiveActivityEnabled" to isLiveActivityEnabled
                )
                val json = AppGlobals.gson.toJson(resultMap)
                // A missing or rejected callback is skipped silently; no error is returned.
                data.callback_function?.takeIf { AppGlobals.isValidCallbackName(it) }?.let { callback ->
                    activity.callJsFunction(callback, json)
                }
                null
            }

            "openExternalURL" -> {
                val linkInfo = AppGlobals.gson.fromJson(
                    body, TitledLink::class.java
                ) ?: return null
                // Opens the in-app ExternalWeb screen with URL, TITLE and SUBTITLE extras. Because
                // it is started for a result with request code 2020, the outcome returns to the
                // activity.
                val intent = Intent(activity, ExternalWeb::class.java)
                val extras = Bundle()
                extras.putString("URL", linkInfo.url)
                extras.putString("TITLE", linkInfo.title)
                extras.putString("SUBTITLE", linkInfo.subTitle)
                intent.putExtras(extras)
                activity.startActivityForResult(intent, 2020)
                null
            }

            "saveStoreData" -> {
                val data = AppGlobals.gson.fromJson(body, JsCallRequest::class.java)
                    ?: return null
                data.callback_function?.let {
                    if (!AppGlobals.isValidCallbackName(it)) {
                        return AppGlobals.gson.toJson(
                            mutableMapOf("result" to "invalid callback function name"))
                    }
                }
                // A missing key or value answers "false" and stores nothing. A successful put
                // answers "true".
                if (data.key == null || data.value == null) {
                    data.callback_function?.let { callback ->
                        activity.callJsFunction(callback, "false")
                    }
                    return null
                }
                // Writes into the shared MemoryStore.store map, which getStoreData reads back.
                MemoryStore.store.put(data.key, data.value)
                data.callback_function?.let { callback ->
                    activity.callJsFunction(callback, "true")
                }
                null
            }

            "getStoreData" -> {
                val data = AppGlobals.gson.fromJson(body, JsCallRequest::class.java)
                    ?: return null
                // A missing key ends silently, with no callback.
                val key = data.key ?: return null
                // The stored value is cast to String?, so a key that was never saved gives null to
                // the callback.
                data.callback_function?.takeIf { AppGlobals.isValidCallbackName(it) }?.let { callback ->
                    activity.callJsFunction(callback, MemoryStore.store[key] as String?)
                }
                null
            }

            "checkFirstAppAccess" -> {
                val data = AppGlobals.gson.fromJson(
                    body, CallbackHolder::class.java
                ) ?: return null
                // A body without callbackFunction ends silently before any preference access.
                val callback = data.callbackFunction ?: return null
                val context = AppPreferences.getInstance(activity).context
                val prefs = context.getSharedPreferences(
                    context.getString(R.string.shared_pref_value), Context.MODE_PRIVATE
                )
                if (!AppGlobals.isValidCallbackName(callback)) {
                    return AppGlobals.gson.toJson(
                        mutableMapOf("result" to "invalid callback function name"))
                }
                // The flag defaults to true and is switched to false on the first read. The first
                // call ever reports {"isFirstAppAccess": true}, and every later call reports
                // false.
                val isFirstAppAccess = prefs.getBoolean("checkFirstAppAccess", true)
                if (isFirstAppAccess) {
                    prefs.edit().putBoolean("checkFirstAppAccess", false).apply()
                }
                val resultMap = mutableMapOf("isFirstAppAccess" to isFirstAppAccess)
                activity.callJsFunction(callback, AppGlobals.gson.toJson(resultMap))
                null
            }

            "setShopVisitInfo" -> {
                // A parse failure is printed and a null parse returns early. In both cases the
                // previous visit info is kept.
                try {
                    val visitInfo = AppGlobals.gson.fromJson(
                        body, LocationVisitParams::class.java
                    ) ?: return null
                    shopVisitInfo = visitInfo
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }

            "requestWebViewVisibility" -> {
                // The callback name is read from the top-level envelope, not from the nested
                // message body as other actions do.
                val map = messageWrapper as Map<*, *>
                (map["callbackFunction"] as? String)?.let {
                    if (!AppGlobals.isValidCallbackName(it)) {
                        return AppGlobals.gson.toJson(
                            mutableMapOf("result" to "invalid callback function name"))
                    }
                }
                // Without a callbackFunction entry, the default JavaScript function name is used.
                val callbackName = (map["callbackFunction"] as? String)
                    ?: "__ct.onWebViewVisible"
                Log.d("SPLASH_V3", "▶ requestWebViewVisibility via postMessage (callback=$callbackName)")
                Log.d("SPLASH_V3", "requestWebViewVisibilityCallback dismissed=${activity.splashDismissed} uiHidden=${activity.splashUiHidden} callback=$callbackName")
                // Visibility handling touches the UI, so it runs on the UI thread.
                activity.runOnUiThread { activity.notifyWebViewVisible(callbackName) }
                null
            }

            "requestDeviceId" -> {
                val data = AppGlobals.gson.fromJson(
                    body, CallbackNameRequest::class.java
                ) ?: return null
                val callback = data.callback_function ?: return null
                val context = AppPreferences.getInstance(activity).context
                if (!AppGlobals.isValidCallbackName(callback)) {
                    return AppGlobals.gson.toJson(
                        mutableMapOf("result" to "invalid callback function name"))
                }
                // A device id that was never stored is sent as an empty string.
                val deviceId = context.getSharedPreferences(
                    context.getString(R.string.shared_pref_value), Context.MODE_PRIVATE
                ).getString("deviceId", "") ?: ""
                activity.callJsFunction(callback, deviceId)
                null
            }

            "requestAmplitudeDeviceId" -> {
                val data = AppGlobals.gson.fromJson(
                    body, CallbackNameRequest::class.java
                ) ?: return null
                Log.d("postMessage", body ?: "")
                val callback = data.callback_function ?: return null
                val context = AppPreferences.getInstance(activity).context
                if (!AppGlobals.isValidCallbackName(callback)) {
                    return AppGlobals.gson.toJson(
                        mutableMapOf("result" to "invalid callback function name"))
                }
                // Same flow as requestDeviceId, but it reads the amplitudeDeviceId key; a missing
                // value is sent as an empty string.
                val amplDeviceId = context.getSharedPreferences(
                    context.getString(R.string.shared_pref_value), Context.MODE_PRIVATE
                ).getString("amplitudeDeviceId", "") ?: ""
                activity.callJsFunction(callback, amplDeviceId)
                null
            }

            "requestAdjustID" -> {
                val data = AppGlobals.gson.fromJson(
                    body, CallbackHolder::class.java
                ) ?: return null
                val callback = data.callbackFunction ?: return null
                val context = AppPreferences.getInstance(activity).context
                val prefs = context.getSharedPreferences(
                    context.getString(R.string.shared_pref_value), Context.MODE_PRIVATE
                )
                if (!AppGlobals.isValidCallbackName(callback)) {
                    return AppGlobals.gson.toJson(
                        mutableMapOf("result" to "invalid callback function name"))
                }
                // The stored values are renamed in the reply: adjustAdId becomes "adjustID" and
                // googleAdId becomes "deviceID". With neither stored, the page gets
                // {"adjustID":"","deviceID":""}.
                val adId = prefs.getString("adjustAdId", "") ?: ""
                val googleAdId = prefs.getString("googleAdId", "") ?: ""
                val resultMap = mutableMapOf(
                    "adjustID" to adId,
                    "deviceID" to googleAdId
                )
                activity.callJsFunction(callback, AppGlobals.gson.toJson(resultMap))
                null
            }

            "detectScreenCapture" -> {
                // No null check on the parse. If logData is null, each bundle entry is put with a
                // null value.
                val logData = AppGlobals.gson.fromJson(
                    body, ImpressionInfo::class.java
                )
                val state = Bundle()
                state?.putString("scroll", logData?.scroll)
                state?.putString("recentImpr", logData?.recentImpr)
                // Only the first 100 characters of textContent are logged. A 250-character text
                // keeps characters 0 to 99.
                state?.putString(
                    "textContent",
                    logData?.textContent?.let { it.take(100) }
                )
                state?.let { s ->
                    Firebase.analytics.logEvent("app_capture", s)
                }
                AppLogger.i("detectScreenCapture message : $body")
                null
            }

            "informWebappConfig" -> {
                val config = AppGlobals.gson.fromJson<Map<String, Any>>(
                    body, mapType
                ) ?: return null
                // Entries are merged into the activity's config map one by one. New keys overwrite
                // existing ones, and keys not sent are kept: {a:1, b:2} merged with {b:3} gives
                // {a:1, b:3.0}, since Gson reads numbers as Double.
                val map = activity.webAppConfig
                for ((k, v) in config) {
                    map[k] = v
                }
                SessionLogger.log(Log.DEBUG, "MAIN", "webAppConfig-$map")
                null
            }

            "requestAppInfo" -> {
                val data = AppGlobals.gson.fromJson(
                    body, CallbackNameRequest::class.java
                ) ?: return null
                // The app reads its own package info: API 33 and above use the flags-object
                // overload, older releases the deprecated int form.
                val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity.packageManager.getPackageInfo(
                        activity.packageName,
                        PackageManager.PackageInfoFlags.of(0)
                    )
                } else {
                    @Suppress("DEPRECATION")
                    activity.packageManager.getPackageInfo(activity.packageName, 0)
                }
                val statusBarHeight = activity.statusBarHeight
                // PackageInfoCompat gives the version code as a long on every API level.
                // nativeGeolocationSupported is always true.
                val resultMap = mutableMapOf(
                    "displayVersion" to packageInfo.versionName,
                    "versionCode" to PackageInfoCompat.getLongVersionCode(packageInfo),
                    "firstInstallTime" to packageInfo.firstInstallTime,
                    "lastUpdateTime" to packageInfo.lastUpdateTime,
                    "statusBarHeight" to statusBarHeight,
                    "nativeGeolocationSupported" to true
                )
                data.callback_function?.takeIf { AppGlobals.isValidCallbackName(it) }?.let { callback ->
                    activity.callJsFunction(callback, AppGlobals.gson.toJson(resultMap))
                }
                null
            }

            "reloadNotification" -> {
                // Shows only a short toast from the low_device_alert_version string; nothing is
                // sent back to the page.
                Toast.makeText(activity, activity.getString(R.string.low_device_alert_version), Toast.LENGTH_SHORT).show()
                null
            }

            "requestContactList" -> {
                val messageMap = AppGlobals.gson.fromJson(
                    body, Map::class.java
                ) as? Map<String, Any> ?: return null
                // This action reads camelCase requestId and callbackFunction from the body. A
                // blank or missing requestId is rejected before the callback is checked.
                val requestId = messageMap["requestId"] as String?
                val callback = messageMap["callbackFunction"] as String?
                if (requestId == null || requestId.isBlank()) {
                    return AppGlobals.gson.toJson(
                        mutableMapOf("result" to "invalid requestId"))
                }
                if (callback == null || callback.isBlank() || !AppGlobals.isValidCallbackName(callback)) {
                    return AppGlobals.gson.toJson(
                        mutableMapOf("result" to "invalid callback function name"))
                }
                val handler = activity.contactsResponder
                // The request is recorded before the permission check, so it stays pending while a
                // dialog or permission prompt is open.
                handler.pendingRequest = ClientRequest(requestId, callback)
                val host = handler.host
                val hostActivity = host as MainActivity
                val permResult = ContextCompat.checkSelfPermission(hostActivity, android.Manifest.permission.READ_CONTACTS)
                if (permResult != PackageManager.PERMISSION_GRANTED) {
                    // Explain first when the user has already declined once
                    if (ActivityCompat.shouldShowRequestPermissionRationale(hostActivity, android.Manifest.permission.READ_CONTACTS)) {
                        val builder = AlertDialog.Builder(hostActivity)
                        builder.setMessage("연락처를 연결하여 팔로우 할 유저를 추천받으시려면 휴대폰 설정에서 푸드로그의 연락처 접근 권한을 허용해 주시기 바랍니다.")
                        builder.setCancelable(false)
                        // The dialog cannot be dismissed by tapping outside it. Its two buttons
                        // hand codes 0 and 1 to DialogButtonClickListener for the host activity.
                        builder.setPositiveButton("허용하러 가기", DialogButtonClickListener(0, hostActivity))
                        builder.setNegativeButton("닫기", DialogButtonClickListener(1, hostActivity))
                        val dialog = builder.create()
                        dialog.setTitle("연락처 접근 권한을 허용해 주세요.")
                        dialog.show()
                    } else {
                        // Otherwise, READ_CONTACTS is requested directly with request code 4.
                        ActivityCompat.requestPermissions(hostActivity, arrayOf(android.Manifest.permission.READ_CONTACTS), 4)
                    }
                }
                // Contacts are read right away only when permission was already granted. Otherwise
                // the request waits in pendingRequest.
                if (permResult == PackageManager.PERMISSION_GRANTED) {
                    handler.proceed()
                }
                null
            }

            "requestGeolocation" -> {
                val messageMap = AppGlobals.gson.fromJson(
                    body, Map::class.java
                ) as? Map<String, Any> ?: return null
                val requestId = messageMap["requestId"] as String?
                val callback = messageMap["callbackFunction"] as String?
                if (requestId == null || requestId.isBlank()) {
                    return AppGlobals.gson.toJson(
                        mutableMapOf("result" to "invalid requestId"))
                }
                if (callback == null || callback.isBlank() || !AppGlobals.isValidCallbackName(callback)) {
                    return AppGlobals.gson.toJson(
                        mutableMapOf("result" to "invalid callback function name"))
                }
                val handler = activity.locationResponder
                val hostActivity = handler.activity
                // The LocationManager is fetched once and cached on the responder for later calls.
                if (handler.locationManager == null) {
                    handler.locationManager = hostActivity.getSystemService(Context.LOCATION_SERVICE)
                        as android.location.LocationManager
                }
                val gpsEnabled = handler.locationManager!!.isProviderEnabled(
                    android.location.LocationManager.GPS_PROVIDER
                )
                val netEnabled = handler.locationManager!!.isProviderEnabled(
                    android.location.LocationManager.NETWORK_PROVIDER
                )
                // With both GPS and network providers off, the user is sent to the location
                // settings check. The action returns before the request is recorded, so nothing
                // stays pending.
                if (!gpsEnabled && !netEnabled) {
                    hostActivity.checkLocationSettings()
                    return null
                }
                handler.pendingRequest = ClientRequest(requestId, callback)
                // checkLocationPermission(2) is called after the request is recorded. The location
                // is read at once only when it reports PERMISSION_GRANTED.
                val permResult = hostActivity.checkLocationPermission(2)
                if (permResult == PackageManager.PERMISSION_GRANTED) {
                    handler.requestLocation()
                }
                null
            }

            else -> null
        }
    }
}
