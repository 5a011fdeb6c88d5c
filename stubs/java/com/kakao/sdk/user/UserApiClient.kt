// Stand-in for the Kakao SDK's UserApiClient (com.kakao.sdk:v2-user is not served): only the members the app calls.
// By default it answers as a Kakao sign-in service that can't be reached; only a test's own signInForTest call
// gives it a signed-in account. A KakaoTalk login (KakaoTalk installed) always answers NotSupportError: no account
// is linked in KakaoTalk here.
package com.kakao.sdk.user

import android.content.Context
import android.content.pm.PackageManager
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.AuthError
import com.kakao.sdk.common.model.AuthErrorCause
import com.kakao.sdk.common.model.AuthErrorResponse
import com.kakao.sdk.user.model.AccessTokenInfo
import java.net.ConnectException

class UserApiClient {
    private var token: OAuthToken? = null

    /** Test hook: the account the stand-in signs in with (null = service unreachable). */
    fun signInForTest(token: OAuthToken?) {
        this.token = token
    }

    fun isKakaoTalkLoginAvailable(context: Context): Boolean = try {
        context.packageManager.getPackageInfo("com.kakao.talk", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun loginWithKakaoTalk(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) {
        callback(null, AuthError(400, AuthErrorCause.Unknown, AuthErrorResponse("NotSupportError", "no Kakao account in KakaoTalk")))
    }

    fun loginWithKakaoAccount(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) {
        val signedIn = token
        if (signedIn != null) callback(signedIn, null) else callback(null, unreachable())
    }

    fun accessTokenInfo(callback: (AccessTokenInfo?, Throwable?) -> Unit) {
        if (token != null) callback(AccessTokenInfo(43199L), null) else callback(null, unreachable())
    }

    fun logout(callback: (Throwable?) -> Unit) {
        if (token == null) {
            callback(unreachable())
            return
        }
        token = null
        callback(null)
    }

    private fun unreachable() = ConnectException("Kakao sign-in service not reachable")

    companion object {
        val instance: UserApiClient by lazy { UserApiClient() }
    }
}
