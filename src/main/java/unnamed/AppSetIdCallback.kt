package unnamed

import co.kr.garrera.android.MainActivityResultHandler
import com.google.android.gms.appset.AppSetIdInfo
import java.util.UUID

// Single-argument callbacks: app set id results with a random UUID fallback,
// collection element formatting, and plain function wrappers.
class AppSetIdCallback(val kind: Int, val callback: Any) : (Any?) -> Any? {
  /**
   * This constructor takes the function first and the kind second.
   */
  constructor(action: () -> Any?, kind: Int) : this(kind, action)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(value: Any?): Any? {
    when (kind) {
      0 -> {
        val id = value as String?
        val handler = callback as MainActivityResultHandler
        // A null id is replaced by a fresh random UUID, so the handler always receives an id,
        // though a different one on each call.
        if (id != null) {
          handler.invoke(id)
        } else {
          val randomId = UUID.randomUUID().toString()
          handler.invoke(randomId)
        }
      }

      1 -> {
        val info = value as AppSetIdInfo?
        (callback as AppSetIdCallback).invoke(info?.id)
      }

      2 -> {
        // A collection that contains itself prints "(this Collection)" instead of recursing.
        return if (value === callback) "(this Collection)" else value.toString()
      }

      3 -> {
        (callback as () -> Unit).invoke()
      }

      else -> {
        // Unlike kind 3, this returns the function's own result.
        return (callback as () -> Any?).invoke()
      }
    }
    return kotlin.Unit
  }
}
