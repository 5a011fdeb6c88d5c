/*
 * Carries a key, a value and a callback function name for a call tied to an ExternalWebInterface.
 * All three strings can be changed through setters, while the interface reference is final and set
 * once in the constructor.
 */
package co.kr.garrera.android;

public final class JavascriptCallRequest {

    private String callback_function;

    private String key;

    private String value;

    /**
     * Marked transient so that serialization writes only the three strings and leaves out the
     * interface reference.
     */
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

    public final void setCallback_function(String callbackFunction) {
        this.callback_function = callbackFunction;
    }

    public final String getKey() {
        return this.key;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
