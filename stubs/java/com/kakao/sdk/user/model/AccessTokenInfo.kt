// Stand-in for the Kakao SDK (com.kakao.sdk:v2-user is not served): only the members the app calls.
package com.kakao.sdk.user.model

class AccessTokenInfo(val expiresIn: Long)
