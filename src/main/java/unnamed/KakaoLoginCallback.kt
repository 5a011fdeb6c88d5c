package unnamed

import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.AuthError
import com.kakao.sdk.common.model.AuthErrorCause
import com.kakao.sdk.user.UserApiClient
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

// Two-argument callbacks: Kakao login results, and collecting context elements into an array.
class KakaoLoginCallback(
    val arg1: Any?,
    val arity: Int,
    val arg2: Any?,
) : (Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (arity) {
            0 -> {
                val token = p1 as OAuthToken?
                val error = p2 as Throwable?
                val callback = arg2 as KakaoLoginHelper.TokenSink
                val holder = arg1 as KakaoLoginHelper

                if (error != null) {
                    // Falls back to the Kakao account login on NotSupportError
                    if (error is AuthError && error.reason == AuthErrorCause.Unknown && error.response.error == "NotSupportError") {
                        UserApiClient.instance.loginWithKakaoAccount(
                            holder.context,
                            callback = KakaoLoginCallback(holder, 2, callback) as (OAuthToken?, Throwable?) -> Unit
                        )
                    }
                } else {
                    // A null token without an error saves nothing.
                    token?.let { callback.saveTokens(it.accessToken, it.refreshToken) }
                }
            }
            1 -> {
                val token = p1 as OAuthToken?
                val callback = arg2 as KakaoLoginHelper.TokenSink

                token?.let { callback.saveTokens(it.accessToken, it.refreshToken) }
            }
            2 -> {
                val token = p1 as OAuthToken?
                val callback = arg2 as KakaoLoginHelper.TokenSink

                token?.let { callback.saveTokens(it.accessToken, it.refreshToken) }
            }
            else -> {
                val elem = p2 as CoroutineContext.Element
                val intRef = arg2 as Ref.IntRef
                val plus = arg1 as Array<CoroutineContext>
                // Post-increment writes at the current slot, then advances; the array must hold
                // every folded element or indexing fails.
                plus[intRef.element++] = elem
            }
        }
        return kotlin.Unit
    }
}
