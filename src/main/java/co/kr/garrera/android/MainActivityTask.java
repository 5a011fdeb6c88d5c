package co.kr.garrera.android;

import core.KotlinUnit;
import functions.Action;

/**
 * Mode 0 dismisses the banner for requestCode. Any other mode dismisses the full image. Both paths
 * return KotlinUnit.
 */
public final class MainActivityTask implements Action {
    public final int mode;
    public final MainActivity activity;
    public final int requestCode;

    public MainActivityTask(MainActivity mainActivity, int requestCode, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.requestCode = requestCode;
    }

    @Override
    public final Object invoke() {
        KotlinUnit unit = KotlinUnit.INSTANCE;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0: {
                int defaultFlag = MainActivity.DEFAULT_FLAG;
                // Dismisses only while that item is still showing, so a repeated run does nothing.
                if (mainActivity.isBannerShowing(this.requestCode)) {
                    mainActivity.dismissBanner(this.requestCode);
                }
                return unit;
            }
            default: {
                int defaultFlag = MainActivity.DEFAULT_FLAG;
                if (mainActivity.isFullImageShowing(this.requestCode)) {
                    mainActivity.dismissFullImage(this.requestCode);
                }
                return unit;
            }
        }
    }
}
