package unnamed

import co.kr.garrera.android.MainActivityResultHandler
import com.google.android.gms.appset.AppSetIdInfo
import java.util.UUID

// Single-argument callbacks: app set id results with a random UUID fallback,
// collection element formatting, and plain function wrappers.
class AppSetIdCallback(val arity: Int, val callback: Any) : (Any?) -> Any? {
  /**
   * This constructor takes the function first and the arity second.
   */
  constructor(action: () -> Any?, arity: Int) : this(arity, action)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?): Any? {
    when (arity) {
      0 -> {
        val currentMethodName = p1 as String?
        val retryBrowserInfo = callback as MainActivityResultHandler
        // A null id is replaced by a fresh random UUID, so the handler always receives an id,
        // though a different one on each call.
        if (currentMethodName != null) {
          retryBrowserInfo.invoke(currentMethodName)
        } else {
          val randomId = UUID.randomUUID().toString()
          retryBrowserInfo.invoke(randomId)
        }
      }

      1 -> {
        val info = p1 as AppSetIdInfo?
        val id1 = info?.id
        (callback as AppSetIdCallback).invoke(id1)
      }

      2 -> {
        // A collection that contains itself prints "(this Collection)" instead of recursing.
        return if (p1 === callback) "(this Collection)" else p1.toString()
      }

      3 -> {
        (callback as () -> Unit).invoke()
      }

      else -> {
        // Unlike arity 3, this returns the function's own result.
        return (callback as () -> Any?).invoke()
      }
    }
    return kotlin.Unit
  }
}
