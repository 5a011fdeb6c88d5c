/*
 * Declares no members; an instance is assigned as the callback of the notification permission
 * request.
 */
package co.kr.garrera.android;

public final class PermissionResultCallback {
}
