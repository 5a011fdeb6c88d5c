/*
 * Holds a JavaScript callback function name together with the WebBridge it came from. The bridge
 * field is transient, so serialization that honours that modifier carries only the callback name.
 */
package co.kr.garrera.android;

public final class JsCallbackParams {
    final transient WebBridge webAppInterface;
    private final String callback_function;

    public JsCallbackParams(WebBridge webAppInterface, String callbackFunction) {
        this.webAppInterface = webAppInterface;
        this.callback_function = callbackFunction;
    }

    public final String getCallback_function() {
        return callback_function;
    }
}
