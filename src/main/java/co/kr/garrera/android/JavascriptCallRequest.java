package co.kr.garrera.android;

/**
 * Bundles a key, a value and a callback function name. The fields stay mutable through the
 * setters, while the interface reference is fixed at construction.
 */
public final class JavascriptCallRequest {

    private String callback_function;

    private String key;

    private String value;

    final transient ExternalWebInterface externalWebInterface;

    public JavascriptCallRequest(ExternalWebInterface externalWebInterface, String key, String value, String callback_function) {
        this.externalWebInterface = externalWebInterface;
        this.key = key;
        this.value = value;
        this.callback_function = callback_function;
    }

    public final String getCallback_function() {
        return this.callback_function;
    }

    public final void setCallback_function(String str) {
        this.callback_function = str;
    }

    public final String getKey() {
        return this.key;
    }

    public final void setKey(String str) {
        this.key = str;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String str) {
        this.value = str;
    }
}
