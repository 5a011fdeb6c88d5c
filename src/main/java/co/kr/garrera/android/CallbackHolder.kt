/*
 * Wraps a single string naming a callback function.
 */
package co.kr.garrera.android

class CallbackHolder(
    val callbackFunction: String
)
