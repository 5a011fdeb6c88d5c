/*
 * After the given delay, sets apiLoaded, then lets the activity dismiss its splash.
 */
package co.kr.garrera.android

import kotlinx.coroutines.delay

suspend fun delayedActivityUnlock(lockDelayMs: Long, activity: MainActivity) {
    delay(lockDelayMs)
    activity.apiLoaded.set(true)
    activity.dismissSplashIfReady()
}
