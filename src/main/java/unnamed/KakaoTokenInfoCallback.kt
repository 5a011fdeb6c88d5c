@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import com.kakao.sdk.user.UserApiClient
import com.kakao.sdk.user.model.AccessTokenInfo
import kotlin.coroutines.CombinedContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// Two-argument lambdas: logout after a successful token check, joining context elements
// for toString, and merging context elements with the interceptor kept last.
class KakaoTokenInfoCallback(val kind: Int) : (Any?, Any?) -> Any? {
    /**
     * The kind picks the behaviour: 0 logs out after a token check, 1 builds a string, any other
     * value merges contexts.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(first: Any?, second: Any?): Any? {
        when (kind) {
            0 -> {
                val accessTokenInfo = first as AccessTokenInfo?
                val error = second as Throwable?
                if (error == null && accessTokenInfo != null) {
                    // Logout runs only when token info came back without an error; any other
                    // outcome does nothing.
                    UserApiClient.instance.logout(KakaoLogoutCallback(0) as (Throwable?) -> Unit)
                }
            }

            1 -> {
                val acc = first as String
                val elem = second as CoroutineContext.Element
                // The first element gets no leading separator, so elements join as "a, b, c".
                if (acc.isEmpty()) return elem.toString()
                return "$acc, $elem"
            }

            else -> {
                val ctx = first as CoroutineContext
                val element = second as CoroutineContext.Element
                // Dropping the element's key first makes a later element replace an earlier one
                // with the same key.
                val remaining = ctx.minusKey(element.key)
                if (remaining === EmptyCoroutineContext) return element
                val interceptor = remaining[ContinuationInterceptor]
                if (interceptor == null) return CombinedContext(remaining, element)
                // The interceptor is pulled out and re-added outermost, so it always ends up last
                // in the merged context.
                val left = remaining.minusKey(ContinuationInterceptor)
                if (left === EmptyCoroutineContext) return CombinedContext(element, interceptor)
                return CombinedContext(CombinedContext(left, element), interceptor)
            }
        }
        return kotlin.Unit
    }
}
