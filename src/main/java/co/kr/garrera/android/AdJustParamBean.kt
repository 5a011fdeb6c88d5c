/*
 * Serializable holder for a list of key/value callback parameters; the setters are private, so
 * Gson fills the fields by reflection through the serialized names.
 */
package co.kr.garrera.android

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

class AdJustParamBean : Serializable {
    @SerializedName("callbackParams")
    var callbackParams: ArrayList<CallbackParam>? = null
        private set

    class CallbackParam : Serializable {
        @SerializedName("key")
        var key: String? = null
            private set

        @SerializedName("value")
        var value: String? = null
            private set
    }
}
