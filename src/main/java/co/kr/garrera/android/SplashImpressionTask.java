/*
 * Runnable that completes the showing of a splash image: the banner slot in mode 0, the full-image
 * slot in any other mode. Each path acts only while the activity still treats slotIndex as active.
 * It then resets the stored index if it matches, shows the branding logo over the matching view,
 * logs a "main_splash_impr" event, sets the render mode and starts the key-visual job. The banner
 * path also creates the notification channel, and the full-image path logs only when the banner
 * has an object name.
 */
package co.kr.garrera.android;

import android.os.Bundle;

import analytics.AnalyticsTracker;
import banner.BannerItem;
import banner.BannerType;
import android.text.TextUtils;

public final class SplashImpressionTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int slotIndex;
    public final BannerItem banner;

    public SplashImpressionTask(MainActivity activity, int slotIndex, BannerItem banner, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.slotIndex = slotIndex;
        this.banner = banner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // A task for a slot that is no longer active does nothing at all.
                if (activity.isBannerActive(slotIndex)) {
                    // The index is reset to 0 only while it still equals slotIndex, so a newer
                    // index set in the meantime is left alone.
                    if (activity.bannerIndex == slotIndex) {
                        activity.bannerIndex = 0;
                    }
                    // The logo's anchor differs per mode: the banner image here, the full image there.
                    activity.showBrandingLogo(banner, R.id.banner_image);
                    // The event carries page "main", container "splash", event type "impr" and
                    // type "image", plus the banner's object name and title.
                    Bundle bundle = new Bundle();
                    bundle.putString("page_name", "main");
                    bundle.putString("objectContainer", "splash");
                    bundle.putString("eventType", "impr");
                    bundle.putString("object", banner.objectName);
                    bundle.putString("title", banner.title);
                    bundle.putString("type", "image");
                    AnalyticsTracker.getInstance().client.logEvent(bundle, null, "main_splash_impr", false);
                    // The banner path creates the notification channel here; the full-image path
                    // below does not.
                    activity.createNotificationChannel();
                    activity.setRenderMode(BannerType.IMAGE_BANNER);
                    activity.startKeyVisualJob();
                }
                return;
            }
            default: {
                if (activity.isFullImageActive(slotIndex)) {
                    if (activity.fullImageIndex == slotIndex) {
                        activity.fullImageIndex = 0;
                    }
                    activity.showBrandingLogo(banner, R.id.full_image);
                    String objectName = banner.objectName;
                    // TextUtils.isEmpty treats null and "" alike, so a banner with neither still
                    // sets the render mode and starts the job, but logs nothing.
                    if (!TextUtils.isEmpty(objectName)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("page_name", "main");
                        bundle.putString("objectContainer", "splash");
                        bundle.putString("eventType", "impr");
                        bundle.putString("object", objectName);
                        bundle.putString("title", banner.title);
                        bundle.putString("type", "image");
                        AnalyticsTracker.getInstance().client.logEvent(bundle, null, "main_splash_impr", false);
                    }
                    activity.setRenderMode(BannerType.IMAGE_FULL);
                    activity.startKeyVisualJob();
                }
                return;
            }
        }
    }
}
