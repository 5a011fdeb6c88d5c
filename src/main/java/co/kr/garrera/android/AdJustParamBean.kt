package co.kr.garrera.android

import java.io.Serializable
import java.util.ArrayList

/**
 * Setters are private, so the values come only from deserialization under the annotated names.
 */
class AdJustParamBean : Serializable {
    @json.JsonName("callbackParams")
    var callbackParams: ArrayList<CallbackParam>? = null
        private set

    class CallbackParam : Serializable {
        @json.JsonName("key")
        var key: String? = null
            private set

        @json.JsonName("value")
        var value: String? = null
            private set
    }
}
