/*
 * When the web view reports that its visual state callback is complete, marks the owning client's
 * activity media as ready and asks the activity to dismiss the splash.
 */
package co.kr.garrera.android;

import android.webkit.WebView;

public final class WebViewVisualStateCallback extends WebView.VisualStateCallback {

    public final SplashWebViewClient owner;

    public WebViewVisualStateCallback(SplashWebViewClient owner) {
        this.owner = owner;
    }

    @Override
    public final void onComplete(long requestId) {
        MainActivity activity = owner.activity;
        // The flag is set before dismissSplashIfReady, so that check already sees media as ready;
        // requestId is not used.
        activity.mediaReady.set(true);
        activity.dismissSplashIfReady();
    }
}
