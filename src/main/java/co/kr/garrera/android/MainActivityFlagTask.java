/*
 * A Runnable that marks a MainActivity as initialized and then hides its loading indicator; both
 * mode values do the same work.
 */
package co.kr.garrera.android;

public final class MainActivityFlagTask implements Runnable {

    public final int mode;
    public final MainActivity activity;

    public MainActivityFlagTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // The flag is set first, so it is already true by the time hideLoadingIndicator
                // runs.
                activity.alreadyInitialized = true;
                activity.hideLoadingIndicator();
                break;
            }
            default: {
                activity.alreadyInitialized = true;
                activity.hideLoadingIndicator();
            }
        }
    }
}
