/*
 * Maps the app's location permission onto three states, each carrying a string label. Holding
 * either fine or coarse location counts as granted; otherwise an earlier request decides between
 * denied and not determined.
 */
package co.kr.garrera.android;

/** Tri-state permission result. */
public enum PermissionState {
    NOT_DETERMINED("notDetermined"),
    DENIED("denied"),
    GRANTED("granted");

    /**
     * Label string for each state; for example, GRANTED carries "granted".
     */
    public final String label;

    PermissionState(String label) {
        this.label = label;
    }

    /** Location permission as the page sees it: granted, never asked yet, or denied. */
    public static PermissionState getLocationAuthorizationStatus(android.content.Context context) {
        // Coarse location is checked only when fine is not granted, because || short-circuits.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                || androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return GRANTED;
        }
        return PermissionRequestHelper.wasRequested(context) ? DENIED : NOT_DETERMINED;
    }

}
