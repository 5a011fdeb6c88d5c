/*
 * Holds one media entry filled from JSON by Gson. Gson writes the private fields through
 * reflection, since the class has no setters. A key missing from the JSON leaves its field at the
 * empty string or zero.
 */
package co.kr.garrera.android.imageselect.model

import com.google.gson.annotations.SerializedName

class RecommendMediaModel {
   @SerializedName("uri")
   private var uri: String = ""

   @SerializedName("type")
   private var type: String = ""

   @SerializedName("duration")
   private var duration: Long = 0

   @SerializedName("url")
   private var url: String = ""

   /**
    * Mixes the same four fields that equals compares, in the same order, multiplying by 31 at each
    * step, so equal objects always hash alike.
    */
   override fun hashCode(): Int {
      var result = uri.hashCode()
      result = 31 * result + type.hashCode()
      result = 31 * result + duration.hashCode()
      result = 31 * result + url.hashCode()
      return result
   }

   override fun toString(): String {
      return java.lang.StringBuilder().append("RecommendMediaModel(uri=").append(this.uri).append(", type=").append(
            this.type).append(", duration=").append(this.duration).append(", url=").append(this.url).append(
            ")").toString()
   }

   override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is RecommendMediaModel) {
         return false
      }
      val copy = other
      if (this.uri != copy.uri) return false
      if (this.type != copy.type) return false
      if (this.duration != copy.duration) return false

      return this.url == copy.url
   }
}
