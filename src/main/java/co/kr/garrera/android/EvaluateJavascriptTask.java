/*
 * A Runnable that holds a LollipopFixedWebView and a script, so that evaluating the script can be
 * handed to anything that runs Runnables.
 */
package co.kr.garrera.android;

public final class EvaluateJavascriptTask implements Runnable {

    public final int mode;
    public final LollipopFixedWebView view;
    public final String script;

    public EvaluateJavascriptTask(LollipopFixedWebView view, String script, int mode) {
        this.mode = mode;
        this.view = view;
        this.script = script;
    }

    @Override
    public final void run() {
        // Every mode runs the same script on the web view.
        switch (mode) {
            case 0:
                // The result callback is null, so any value the script returns is discarded.
                view.evaluateJavascript(this.script, null);
                break;
            default:
                view.evaluateJavascript(this.script, null);
        }
    }
}
