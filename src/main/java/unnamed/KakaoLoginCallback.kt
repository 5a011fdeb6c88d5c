/*
 * Routes two-argument callbacks by the kind fixed at construction, casting target and argument to
 * what that branch needs. Kakao login results become saved access and refresh tokens, with one
 * retry through account login. The last branch copies coroutine context elements into a
 * caller-sized array.
 */
package unnamed

import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.AuthError
import com.kakao.sdk.common.model.AuthErrorCause
import com.kakao.sdk.user.UserApiClient
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

// Two-argument callbacks: Kakao login results, and collecting context elements into an array.
class KakaoLoginCallback(
    val target: Any?,
    val kind: Int,
    val argument: Any?,
) : (Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(first: Any?, second: Any?): Any? {
        when (kind) {
            0 -> {
                val token = first as OAuthToken?
                val error = second as Throwable?
                val callback = argument as KakaoLoginHelper.TokenSink
                val holder = target as KakaoLoginHelper

                // Any other error, including AuthError with other causes, is dropped and no token
                // is saved.
                if (error != null) {
                    // Falls back to the Kakao account login on NotSupportError
                    if (error is AuthError && error.reason == AuthErrorCause.Unknown && error.response.error == "NotSupportError") {
                        UserApiClient.instance.loginWithKakaoAccount(
                            holder.context,
                            callback = KakaoLoginCallback(holder, 2, callback) as (OAuthToken?, Throwable?) -> Unit
                        )
                    }
                } else {
                    token?.let { callback.saveTokens(it.accessToken, it.refreshToken) }
                }
            }
            // Kinds 1 and 2 behave alike: the second argument is ignored, and a null token saves
            // nothing.
            1 -> {
                val token = first as OAuthToken?
                val callback = argument as KakaoLoginHelper.TokenSink

                token?.let { callback.saveTokens(it.accessToken, it.refreshToken) }
            }
            2 -> {
                val token = first as OAuthToken?
                val callback = argument as KakaoLoginHelper.TokenSink

                token?.let { callback.saveTokens(it.accessToken, it.refreshToken) }
            }
            else -> {
                val element = second as CoroutineContext.Element
                val index = argument as Ref.IntRef
                val elements = target as Array<CoroutineContext>
                // The post-increment writes at the current index and then advances it, so repeated
                // calls fill the array in order. The array needs a slot for every element, or the
                // write throws.
                elements[index.element++] = element
            }
        }
        return kotlin.Unit
    }
}
