// Stand-in for the Kakao SDK (com.kakao.sdk:v2-user is not served): only the members the app calls.
package com.kakao.sdk.auth.model

class OAuthToken(val accessToken: String, val refreshToken: String)
