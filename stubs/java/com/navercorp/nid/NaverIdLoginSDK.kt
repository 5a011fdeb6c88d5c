// Stand-in for the Naver login SDK (com.navercorp.nid:oauth is not served): only the members the app calls.
// By default it answers as a Naver sign-in service that can't be reached; only a test's own signInForTest call
// gives it tokens.
package com.navercorp.nid

import android.content.Context
import com.navercorp.nid.oauth.OAuthLoginCallback

object NaverIdLoginSDK {
    private var accessToken: String? = null
    private var refreshToken: String? = null
    private var account: Pair<String, String>? = null

    /** Test hook: the tokens the stand-in signs in with (null = service unreachable). */
    fun signInForTest(tokens: Pair<String, String>?) {
        account = tokens
    }

    fun authenticate(context: Context, callback: OAuthLoginCallback) {
        val tokens = account
        if (tokens == null) {
            callback.onError(-1, "Naver sign-in service not reachable")
            return
        }
        accessToken = tokens.first
        refreshToken = tokens.second
        callback.onSuccess()
    }

    fun getAccessToken(): String? = accessToken

    fun getRefreshToken(): String? = refreshToken

    fun logout() {
        accessToken = null
        refreshToken = null
    }
}
