package co.kr.garrera.android;

import android.graphics.drawable.Drawable;

import functions.Action;
import functions.Callback;
import imageload.ImageLoadListener;
import load.LoadError;

/**
 * Adapts two callbacks to ImageLoadListener. The LoadError is dropped and failureCallback gets no
 * argument.
 */
public final class ImageLoadCallback implements ImageLoadListener {
    public final Action failureCallback;
    public final Callback successCallback;

    public ImageLoadCallback(Callback success, Action failure) {
        this.failureCallback = failure;
        this.successCallback = success;
    }

    @Override
    public final void onLoadFailed(LoadError errorReason) {
        this.failureCallback.invoke();
    }

    @Override
    public final void onResourceReady(Object value) {
        // The cast throws ClassCastException if the loader delivers anything other than a
        // Drawable.
        Drawable drawable = (Drawable) value;
        this.successCallback.invoke(drawable);
    }
}
