package co.kr.garrera.android;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Adapts two callbacks to Glide's RequestListener. The GlideException is dropped and failureCallback gets
 * no argument. Both return false, so Glide still sets the image (or the error) on the view.
 */
public final class ImageLoadCallback implements RequestListener<Drawable> {
    public final Function0<?> failureCallback;
    public final Function1<? super Drawable, ?> successCallback;

    public ImageLoadCallback(Function1<? super Drawable, ?> success, Function0<?> failure) {
        this.failureCallback = failure;
        this.successCallback = success;
    }

    @Override
    public final boolean onLoadFailed(GlideException errorReason, Object model, Target<Drawable> target, boolean isFirstResource) {
        this.failureCallback.invoke();
        return false;
    }

    @Override
    public final boolean onResourceReady(Drawable value, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        this.successCallback.invoke(value);
        return false;
    }
}
