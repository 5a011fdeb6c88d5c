/*
 * Checks the external web screen that the openExternalURL action opens. The main activity starts
 * ExternalWeb for a result, and the test builds that activity from the started intent. It then
 * drives the screen's own CtAppHost bridge and WebViewClient, and feeds the screen's result back
 * to MainActivity so the page callback can be read. The private extensions copy
 * BridgeTestBase.post and lastJs but target the ExternalWeb web view instead of the main one.
 */
package co.kr.garrera.android

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalWebTest : BridgeTestBase() {

    /**
     * Returns the intent as well as the activity, because the first test needs the intent to hand
     * the result back through receiveResult; the started request must carry code 2020.
     */
    private fun openExternal(): Pair<Intent, ExternalWeb> {
        post("openExternalURL", mapOf("title" to "Notice", "subTitle" to "Sub", "url" to "https://ext.example/p", "callback_function" to "onClosed"))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(2020, request.requestCode)
        return request.intent to Robolectric.buildActivity(ExternalWeb::class.java, request.intent).setup().get()
    }

    private fun ExternalWeb.post(action: String, message: Any?) =
        (shadowOf(webView).getJavascriptInterface("CtAppHost") as ExternalWebInterface)
            .postMessage(gson.toJson(mapOf("action" to action, "message" to message?.let { gson.toJson(it) })))

    /**
     * Idles the main looper first, so any posted evaluateJavascript calls have run before the
     * shadow is read.
     */
    private fun ExternalWeb.lastJs(): String? {
        idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun externalScreenStoresDataRoutesLinksAndReturnsToThePage() {
        val (request, ext) = openExternal()
        assertEquals("Notice", ext.findViewById<TextView>(R.id.external_title).text)
        assertEquals("Sub", ext.findViewById<TextView>(R.id.external_subtitle).text)
        assertEquals("https://ext.example/p", shadowOf(ext.webView).lastLoadedUrl)
        ext.post("saveStoreData", mapOf("key" to "shared", "value" to "x", "callback_function" to "onSaved"))
        assertEquals("onSaved(\"true\")", ext.lastJs())
        ext.post("getStoreData", mapOf("key" to "shared", "callback_function" to "onData"))
        assertEquals("onData(\"x\")", ext.lastJs())
        val client = shadowOf(ext.webView).webViewClient
        // A true return means the client handled the URL itself. tel: links become a dial intent
        // and market: links are started as given, while plain https returns false so the web view
        // loads it.
        assertTrue(client.shouldOverrideUrlLoading(ext.webView, "tel:0212345678"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(ext).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(ext.webView, "market://details?id=a.b"))
        assertEquals("market://details?id=a.b", shadowOf(ext).nextStartedActivity.dataString)
        assertFalse(client.shouldOverrideUrlLoading(ext.webView, "https://ext.example/next"))
        assertTrue(client.shouldOverrideUrlLoading(ext.webView, "intent://open#Intent;scheme=kakaotalk")) // cut short: ignored
        // A message with no action gets a null reply rather than an error.
        assertEquals(null, (shadowOf(ext.webView).getJavascriptInterface("CtAppHost") as ExternalWebInterface).postMessage("{}"))
        ext.post("closeExternal", mapOf("callback_function" to "onClosed", "value" to """{"ok":1}"""))
        assertTrue(ext.isFinishing)
        assertEquals(2021, shadowOf(ext).resultCode)
        // Replaying the result into the main activity with the original request intent triggers
        // the page's onClosed call, which receives the value string unchanged.
        shadowOf(activity).receiveResult(request, shadowOf(ext).resultCode, shadowOf(ext).resultIntent)
        assertEquals("""{"ok":1}""", lastCall("onClosed"))
    }

    @Test
    fun closeExternalWithoutMessageReturnsNothing() {
        val ext = openExternal().second
        // With no message there is no callback or value, so the screen finishes with
        // RESULT_CANCELED instead of 2021.
        ext.post("closeExternal", null)
        assertTrue(ext.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ext).resultCode)
    }
}
