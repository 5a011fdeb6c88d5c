package co.kr.garrera.android;

/**
 * Holds only a callback function name. It has no setter, so the name is fixed once constructed.
 */
public final class CallbackHolder2 {
    final transient WebBridge webAppInterface;

    private final String callback_function;

    public CallbackHolder2(WebBridge webAppInterface, String str) {
        this.webAppInterface = webAppInterface;
        this.callback_function = str;
    }

    public final String getCallback_function() {
        return this.callback_function;
    }
}
