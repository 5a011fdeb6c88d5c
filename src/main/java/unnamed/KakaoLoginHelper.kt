/*
 * Runs the Kakao and Naver OAuth sign-in and sign-out flows. On success, both flows hand their
 * tokens to a TokenSink, which serializes them with the shared Gson and passes the JSON to the
 * caller's callback. Kakao sign-in uses the KakaoTalk app when it is available and falls back to
 * the account web flow otherwise. Kakao sign-out first asks for the token info and signs out only
 * if that check succeeds.
 */
package unnamed

import android.content.Context
import co.kr.garrera.android.AppGlobals
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.user.UserApiClient
import com.kakao.sdk.user.model.AccessTokenInfo
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.oauth.OAuthLoginCallback

/**
 * Kakao and Naver sign-in for the page (MainActivity.authHelper): a signed-in account's tokens go to the page's
 * callback as {"accessToken", "refreshToken"}; a failed sign-in answers nothing.
 */
class KakaoLoginHelper(val context: Context) {

    /** Receives the tokens of a successful sign-in. */
    class TokenSink(private val onResult: (String?) -> Unit) {
        fun saveTokens(accessToken: String, refreshToken: String) {
            // Gson writes the two-entry map as a JSON object, so tokens "a" and "r" give
            // {"accessToken":"a","refreshToken":"r"}.
            onResult(AppGlobals.gson.toJson(mapOf("accessToken" to accessToken, "refreshToken" to refreshToken)))
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun kakaoLogin(onResult: (String?) -> Unit) {
        val sink = TokenSink(onResult)
        val client = UserApiClient.instance
        // A KakaoLoginCallback is passed kind 0 for the app flow and kind 1 for the web-account
        // flow.
        if (client.isKakaoTalkLoginAvailable(context)) {
            client.loginWithKakaoTalk(context, callback = KakaoLoginCallback(this, 0, sink) as (OAuthToken?, Throwable?) -> Unit)
        } else {
            client.loginWithKakaoAccount(context, callback = KakaoLoginCallback(this, 1, sink) as (OAuthToken?, Throwable?) -> Unit)
        }
    }

    fun naverLogin(onResult: (String?) -> Unit) {
        NaverIdLoginSDK.authenticate(context, object : OAuthLoginCallback {
            override fun onSuccess() {
                // A missing token becomes an empty string, so the callback always receives both
                // keys.
                TokenSink(onResult).saveTokens(NaverIdLoginSDK.getAccessToken() ?: "", NaverIdLoginSDK.getRefreshToken() ?: "")
            }

            override fun onFailure(httpStatus: Int, message: String) {}

            override fun onError(errorCode: Int, message: String) {}
        })
    }

    @Suppress("UNCHECKED_CAST")
    fun kakaoLogout() {
        // Kind 0 of KakaoTokenInfoCallback calls logout only when token info comes back with no
        // error.
        UserApiClient.instance.accessTokenInfo(KakaoTokenInfoCallback(0) as (AccessTokenInfo?, Throwable?) -> Unit)
    }

    fun naverLogout() = NaverIdLoginSDK.logout()
}
