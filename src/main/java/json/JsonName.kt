package json

/** The JSON field name of a request/response property (Gson). */
typealias JsonName = com.google.gson.annotations.SerializedName
typealias SerializedName = com.google.gson.annotations.SerializedName
