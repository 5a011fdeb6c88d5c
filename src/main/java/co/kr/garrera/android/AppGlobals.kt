package co.kr.garrera.android

import com.google.gson.Gson
import org.json.JSONObject

/** App-wide constants: the web app's host, the one Gson, the bundled web fonts and the JS callback-name rule. */
object AppGlobals {
    val gson = Gson()
    val json: Gson get() = gson

    /** Host of the web app (setting `web_app_domain`). */
    val defaultDomain: String
        get() = CtApplication.instance().getString(R.string.web_app_domain)
    val domain: String
        get() = defaultDomain

    /** URL path -> raw resource name of the fonts answered from the app (none bundled). */
    val resourceMap: Map<String, String> = emptyMap()

    private val callbackName = Regex("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")

    /** A name the page may be called back under: a plain or dotted JS identifier. */
    fun isValidCallbackName(name: String?): Boolean = name != null && callbackName.matches(name)
    fun isCallable(name: String?): Boolean = isValidCallbackName(name)

    /** The script that calls the page's function [name]: `name()` without data, else `name("<data as a JS string>")`. */
    fun callScript(name: String, data: String?): String = if (data == null) "$name()" else "$name(${JSONObject.quote(data)})"
}
