package co.kr.garrera.android;

/**
 * Pairs a WebAppInterface with a callback function name. Both are set once at construction and
 * never change.
 */
public final class JsCallbackParams {
    final WebAppInterface webAppInterface;
    private final String callback_function;

    public JsCallbackParams(WebAppInterface webAppInterface, String callbackFunction) {
        this.webAppInterface = webAppInterface;
        this.callback_function = callbackFunction;
    }

    public final String getCallback_function() {
        return callback_function;
    }
}
