package co.kr.garrera.android

/**
 * The main screen's back button: while the page has deferred it (CtAppHost.deferBackPress) the page is told
 * (`__ct.onBackPressed()`), else the web view goes back in its history, else the app closes.
 */
class BackPressHelper(val activity: MainActivity) {
    fun onBackPressed() {
        if (activity.javascriptHost.backPressDeferred) {
            activity.callJsFunction("__ct.onBackPressed", null)
            return
        }
        val webView = activity.viewBinding.webView
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        activity.finish()
    }
}
