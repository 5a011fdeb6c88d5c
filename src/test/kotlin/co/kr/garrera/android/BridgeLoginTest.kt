/*
 * Drives the Kakao and Naver login actions, the stored user identifier and the push-token lookup
 * through the page bridge. The SDKs' signInForTest hooks switch each SDK between signed out and a
 * fake account. Each step posts an action through BridgeTestBase.post and reads the page's answer
 * from the last JavaScript the web view evaluated.
 */
package co.kr.garrera.android

import android.content.pm.PackageInfo
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.user.UserApiClient
import com.navercorp.nid.NaverIdLoginSDK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeLoginTest : BridgeTestBase() {

    /**
     * Both SDK hooks keep their state across tests, so clearing them after each test stops a
     * sign-in from leaking into the next one.
     */
    @After
    fun signOut() {
        UserApiClient.instance.signInForTest(null)
        NaverIdLoginSDK.signInForTest(null)
    }

    @Test
    fun loginUserAndPushToken() {
        // The marker is evaluated first, so if either signed-out login call answers the page,
        // lastJs no longer returns "mark".
        mark()
        post("kakaoLogin", mapOf("callback_function" to "onKakao"))
        post("naverLogin", mapOf("callback_function" to "onNaver"))
        assertEquals("mark", lastJs()) // sign-in services not reachable: no answer
        UserApiClient.instance.signInForTest(OAuthToken("ka", "kr"))
        post("kakaoLogin", mapOf("callback_function" to "onKakao"))
        assertEquals("ka", lastJson("onKakao").getString("accessToken"))
        NaverIdLoginSDK.signInForTest("na" to "nr")
        post("naverLogin", mapOf("callback_function" to "onNaver"))
        assertEquals("nr", lastJson("onNaver").getString("refreshToken"))
        post("loginSuccess", mapOf("ctUserIdentifier" to "u1"))
        assertEquals("u1", prefs().getString("ctUserIdentifier", null))
        post("getTokenWithUUID", mapOf("ctUserIdentifier" to "u1", "callback_function" to "onToken"))
        // getTokenWithUUID answers off the main thread, so this polls up to 50 times at 100 ms
        // (about five seconds) until an onToken call shows up; lastJs idles the main looper on
        // each pass.
        for (i in 0 until 50) if (lastJs()?.startsWith("onToken(") == true) break else Thread.sleep(100)
        assertEquals("u1", lastJson("onToken").getString("uuid"))
        post("logout")
        // Logout leaves the key holding an empty string rather than removing it, because a missing
        // key would return the null default.
        assertEquals("", prefs().getString("ctUserIdentifier", null))
        assertEquals(null, NaverIdLoginSDK.getAccessToken())
    }

    @Test
    fun kakaoTalkFallbackAndLogoutChain() {
        // Registering the KakaoTalk package makes it look installed, so kakaoLogin takes that
        // path; the signed-in account must still reach onKakao.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.kakao.talk" })
        val account = OAuthToken("ta", "tr")
        UserApiClient.instance.signInForTest(account)
        post("kakaoLogin", mapOf("callback_function" to "onKakao"))
        assertEquals("ta", lastJson("onKakao").getString("accessToken"))
        post("logout")
        var error: Throwable? = null
        // After logout the fake SDK answers accessTokenInfo with a ConnectException, which the
        // test takes as the signed-out state.
        UserApiClient.instance.accessTokenInfo { _, e -> error = e }
        assertEquals(java.net.ConnectException::class.java, error?.javaClass) // logged out
    }
}
