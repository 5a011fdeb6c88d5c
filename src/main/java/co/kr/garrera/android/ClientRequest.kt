/*
 * Pairs a request id with a callback name; LocationResponder echoes the id back through that
 * callback.
 */
package co.kr.garrera.android

data class ClientRequest(
    val requestId: String,
    val callbackFunctionName: String,
)
