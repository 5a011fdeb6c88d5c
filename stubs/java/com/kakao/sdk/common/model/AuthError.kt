// Stand-in for the Kakao SDK (com.kakao.sdk:v2-user is not served): only the members the app calls.
package com.kakao.sdk.common.model

enum class AuthErrorCause { Unknown }

class AuthErrorResponse(val error: String, val errorDescription: String?)

class AuthError(val statusCode: Int, val reason: AuthErrorCause, val response: AuthErrorResponse) :
    RuntimeException(response.errorDescription)
