/*
 * A no-argument Kotlin function that finishes a banner slot or a full-image slot on the activity.
 * Mode 0 acts on the banner slot numbered requestCode, and any other mode acts on the full-image
 * slot. Each path returns Unit, so the object fits wherever a () -> Unit is expected.
 */
package co.kr.garrera.android;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MainActivityTask implements Function0<Unit> {
    public final int mode;
    public final MainActivity activity;
    public final int requestCode;

    public MainActivityTask(MainActivity mainActivity, int requestCode, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.requestCode = requestCode;
    }

    @Override
    public final Unit invoke() {
        switch (mode) {
            case 0: {
                // The activity check turns the call into a no-op once that slot number is no
                // longer active.
                if (activity.isBannerActive(this.requestCode)) {
                    activity.onBannerFinished(this.requestCode);
                }
                return Unit.INSTANCE;
            }
            default: {
                if (activity.isFullImageActive(this.requestCode)) {
                    activity.onFullImageFinished(this.requestCode);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
