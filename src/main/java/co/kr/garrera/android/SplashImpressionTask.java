package co.kr.garrera.android;

import android.os.Bundle;

import analytics.AnalyticsTracker;
import banner.BannerItem;
import banner.BannerType;
import android.text.TextUtils;

/**
 * Mode 0 handles the banner and any other mode the full image. Work happens only if that item is
 * still showing for slotIndex.
 */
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
        BannerItem bannerItem = this.banner;
        int slotIndex = this.slotIndex;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0: {
                if (mainActivity.isBannerActive(slotIndex)) {
                    // The stored index is reset only when it still points at this slot, so any
                    // other slot's index is kept.
                    if (mainActivity.bannerIndex == slotIndex) {
                        mainActivity.bannerIndex = 0;
                    }
                    // The logo's anchor differs per mode: the banner image here, the full image there.
                    mainActivity.showBrandingLogo(bannerItem, R.id.banner_image);
                    Bundle bundle = new Bundle();
                    bundle.putString("page_name", "main");
                    bundle.putString("objectContainer", "splash");
                    bundle.putString("eventType", "impr");
                    bundle.putString("object", bannerItem.objectName);
                    bundle.putString("title", bannerItem.title);
                    bundle.putString("type", "image");
                    // This path logs "main_splash_impr" even when objectName is empty. The
                    // full-image path does not.
                    AnalyticsTracker.getInstance().client.logEvent(bundle, null, "main_splash_impr", false);
                    // Only the banner path creates the notification channel.
                    mainActivity.createNotificationChannel();
                    // Both paths set the render mode first, then start the key visual job.
                    mainActivity.setRenderMode(BannerType.IMAGE_BANNER);
                    mainActivity.startKeyVisualJob();
                }
                return;
            }
            default: {
                if (mainActivity.isFullImageActive(slotIndex)) {
                    if (mainActivity.fullImageIndex == slotIndex) {
                        mainActivity.fullImageIndex = 0;
                    }
                    mainActivity.showBrandingLogo(bannerItem, R.id.full_image);
                    String objectName = bannerItem.objectName;
                    // The full-image impression is logged only when objectName is non-empty.
                    if (!TextUtils.isEmpty(objectName)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("page_name", "main");
                        bundle.putString("objectContainer", "splash");
                        bundle.putString("eventType", "impr");
                        bundle.putString("object", objectName);
                        bundle.putString("title", bannerItem.title);
                        bundle.putString("type", "image");
                        AnalyticsTracker.getInstance().client.logEvent(bundle, null, "main_splash_impr", false);
                    }
                    mainActivity.setRenderMode(BannerType.IMAGE_FULL);
                    mainActivity.startKeyVisualJob();
                }
                return;
            }
        }
    }
}
