package co.kr.garrera.android

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.gson.Gson
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity and plays the page: posts {action, message} to the CtAppHost bridge it registered. */
abstract class BridgeTestBase {
    lateinit var activity: MainActivity
    lateinit var bridge: WebBridge
    val gson = Gson()

    @Before
    fun startMainActivity() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = shadowOf(activity.viewBinding.webView).getJavascriptInterface("CtAppHost") as WebBridge
    }

    fun post(action: String, message: Any? = null): String? =
        bridge.postMessage(gson.toJson(mapOf("action" to action, "message" to message?.let { gson.toJson(it) })))

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun lastJs(): String? {
        idle()
        return shadowOf(activity.viewBinding.webView).lastEvaluatedJavascript
    }

    /** The string the page function [name] was last called with (null for `name()`). */
    fun lastCall(name: String): String? {
        val js = lastJs()!!
        assertTrue(js, js.startsWith("$name("))
        val arg = js.substring(name.length + 1, js.lastIndexOf(')'))
        return if (arg.isEmpty()) null else JSONTokener(arg).nextValue() as String
    }

    fun lastJson(name: String) = JSONObject(lastCall(name)!!)

    /** Marks the page's JS log, so a later check can tell whether anything was called since. */
    fun mark() {
        activity.viewBinding.webView.evaluateJavascript("mark", null)
    }

    fun nextStarted(): Intent = shadowOf(activity).nextStartedActivity

    fun prefs() = activity.getSharedPreferences(activity.getString(R.string.shared_pref_value), Context.MODE_PRIVATE)

    fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)
}
