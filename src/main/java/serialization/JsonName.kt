package serialization

/** The JSON field name of a response property (Gson). */
typealias JsonName = com.google.gson.annotations.SerializedName
