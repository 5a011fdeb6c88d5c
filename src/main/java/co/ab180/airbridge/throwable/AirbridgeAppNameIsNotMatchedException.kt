/*
 * Defines a Throwable whose message names an app name that failed to match.
 */
package co.ab180.airbridge.throwable

class AirbridgeAppNameIsNotMatchedException(
    appName: String,
) : Throwable("AppName is not matched. $appName")
