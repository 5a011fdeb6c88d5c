/*
 * Pairs a callback function name with the WebBridge it was created for; only the name is exposed,
 * through a getter.
 */
package co.kr.garrera.android;

public final class CallbackNameRequest {
    /**
     * Marked transient so that serialization leaves the bridge out.
     */
    final transient WebBridge webAppInterface;

    private final String callback_function;

    public CallbackNameRequest(WebBridge webAppInterface, String callbackFunction) {
        this.webAppInterface = webAppInterface;
        this.callback_function = callbackFunction;
    }

    public final String getCallback_function() {
        return this.callback_function;
    }
}
