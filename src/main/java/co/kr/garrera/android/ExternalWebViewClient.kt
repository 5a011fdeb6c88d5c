/*
 * Routes navigation inside ExternalWeb's WebView according to mode. In mode 0 the String-url
 * override sends tel links to the dialer, intent links to an installed app or its store listing,
 * and schemes in host.externalSchemeList to an ACTION_VIEW handler. All other URLs load in the
 * WebView, and load errors are also logged. In mode 1 the request-based override sends every
 * navigation to an external viewer. Returning true keeps the WebView from loading the URL;
 * returning false lets it load.
 */
package co.kr.garrera.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URISyntaxException

class ExternalWebViewClient(
    private val host: ExternalWeb,
    private val mode: Int
) : WebViewClient() {
    /**
     * Mode 0 logs the error under tag EWV; both branches then run the default handling.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        when (mode) {
            0 -> {
                Log.d("EWV", "$error")
                super.onReceivedError(view, request, error)
            }
            else -> {
                super.onReceivedError(view, request, error)
            }
        }
    }
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        when (mode) {
            0 -> {
                val linkUri = Uri.parse(url)

                if (linkUri.getScheme() == "tel") {
                    // ACTION_DIAL only prefills the number in the dialer; no call is placed.
                    val dialIntent = Intent(Intent.ACTION_DIAL, linkUri)
                    host.startActivity(dialIntent)
                } else if( url?.contains("intent://send") == true ){
                    //카카오톡 예외처리
                    try{
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)

                        // A null resolve means no installed app handles the intent. Only for
                        // com.kakao.talk is the store listing opened; otherwise nothing launches
                        // and true is returned.
                        val existPackage = host.context.packageManager.resolveActivity(intent, 0)
                        if (existPackage == null) {
                            val packageName = intent.getPackage()
                            if (packageName != null && packageName == "com.kakao.talk") {
                                val marketIntent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=$packageName")
                                )

                                host.context.startActivity(marketIntent)
                            }
                        } else {
                            // With BROWSABLE added and the component and selector cleared, only
                            // activities accepting browsable links can receive the intent, not a
                            // component named inside the URL.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            // Clear the explicit component
                            intent.component = null
                            intent.selector = null
                            try {
                                // Request code -1 asks for no result. A missing activity returns
                                // false, so the WebView loads the URL itself.
                                host.context.startActivityIfNeeded(intent, -1)
                            } catch (ex: ActivityNotFoundException) {
                                // Activity doesn't exist
                                return false
                            }
                        }

                    }catch(e:Exception){
                        e.printStackTrace()
                    }
                }else if (linkUri.getScheme() == "intent") {
                    // An unparsable intent URI returns true, so nothing loads.
                    val intent = try { Intent.parseUri(url, Intent.URI_INTENT_SCHEME) } catch (e: URISyntaxException) { return true }

                    val existPackage = host.context.packageManager.resolveActivity(intent, 0)
                    if (existPackage == null) {
                        val packageName = intent.getPackage()
                        if (packageName != null) {
                            val uri = Uri.parse("market://details?id=$packageName")
                            val marketIntent = Intent(Intent.ACTION_VIEW, uri)
                            host.context.startActivity(marketIntent)
                        } else {
                            return false
                        }
                    } else {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        // Clear the explicit component
                        intent.component = null
                        intent.selector = null
                        try {
                            // Only a successful start returns true. A false result or a missing
                            // activity falls through to returning false.
                            val result = host.context.startActivityIfNeeded(intent, -1)
                            if (result) {
                                return true
                            }
                        } catch (ex: ActivityNotFoundException) {
                            // Activity doesn't exist
                        }
                        return false
                    }
                } else if (host.externalSchemeList.contains(linkUri.getScheme())) {
                    val openExt = Intent(Intent.ACTION_VIEW, linkUri)
                    // The new intent replaces host.intent before being started.
                    host.intent = openExt
                    host.context.startActivity(host.intent)
                } else {
                    return false
                }
                // Each handled mode 0 branch reaches here and stops the WebView from loading the
                // URL.
                return true
            }
            else -> return super.shouldOverrideUrlLoading(view, url)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // In mode 0 this defers to the default WebViewClient handling.
        return when (mode) {
            1 -> {
                // Mode 1 opens every requested URL with an external ACTION_VIEW handler and always
                // returns true.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = request?.url
                host.startActivity(intent)
                true
            }
            else -> super.shouldOverrideUrlLoading(view, request)
        }
    }
}
