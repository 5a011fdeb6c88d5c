/*
 * Holds a nullable, reassignable callback name next to a user identifier.
 */
package co.kr.garrera.android

class UserCallbackInfo(
    var callback_function: String?,
    var ctUserIdentifier: String
)
