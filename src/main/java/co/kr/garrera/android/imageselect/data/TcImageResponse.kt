/*
 * Models a JSON response that Gson fills through the @SerializedName keys: a header with success
 * flag, result code and message, a list of successes each carrying an id, a url and queues of
 * queueId and url pairs, and an untyped error list.
 */
package co.kr.garrera.android.imageselect.data

import com.google.gson.annotations.SerializedName

class TcImageResponse {
    @SerializedName("header")
    val header: Header? = null

    @SerializedName("successes")
    val successes: List<Success>? = null

    /**
     * Typed as List<Any>, so Gson builds each error as a generic map, list or primitive.
     */
    @SerializedName("errors")
    val errors: List<Any>? = null

    inner class Header {
        @SerializedName("isSuccessful")
        val isSuccessful = false

        @SerializedName("resultCode")
        val resultCode = 0

        @SerializedName("resultMessage")
        val resultMessage: String? = null
    }

    inner class Success {
        @SerializedName("queues")
        var queues: List<Queue>? = null

        @SerializedName("id")
        val id: String? = null

        @SerializedName("url")
        val url: String? = null
    }

    inner class Queue {
        @SerializedName("queueId")
        var queueId: String? = null

        @SerializedName("url")
        var url: String? = null
    }
}
