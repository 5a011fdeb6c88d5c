package co.kr.garrera.android

import java.io.Serializable
import java.util.ArrayList

/**
 * Setters are private, so the values come only from deserialization under the annotated names.
 */
class AdJustParamBean : Serializable {
    @g7.b_2("callbackParams")
    var callbackParams: ArrayList<CallbackParam>? = null
        private set

    class CallbackParam : Serializable {
        @g7.b_2("key")
        var key: String? = null
            private set

        @g7.b_2("value")
        var value: String? = null
            private set
    }
}
