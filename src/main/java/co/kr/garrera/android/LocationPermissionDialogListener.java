/*
 * Click listener for location-permission dialog buttons, in which the constructor's argument order
 * selects the mode. Built as (activity, code), it marks the request and asks for
 * ACCESS_FINE_LOCATION under that code. Built as (code, activity), it cancels the dialog and
 * reports a denial for codes 2 and 5.
 */
package co.kr.garrera.android;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;
import geolocation.GeolocationStreamHelper;

public final class LocationPermissionDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final int requestCode;
    public final MainActivity activity;

    /**
     * The int-first order selects mode 1, the deny path; the other constructor selects mode 0.
     */
    public LocationPermissionDialogListener(int requestCode, MainActivity mainActivity) {
        this.mode = 1;
        this.requestCode = requestCode;
        this.activity = mainActivity;
    }

    public LocationPermissionDialogListener(MainActivity mainActivity, int requestCode) {
        this.mode = 0;
        this.activity = mainActivity;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0: {
                PermissionRequestHelper.markRequested(activity);
                String[] permissions = {"android.permission.ACCESS_FINE_LOCATION"};
                // requestCode is passed through unchanged, so the result arrives under the same
                // code this listener was built with.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
            default: {
                dialogInterface.cancel();
                // Code 2 notifies the location responder, and code 5 fails a pending geolocation
                // subscription. Any other code only closes the dialog.
                if (requestCode == 2) {
                    activity.locationResponder.onDenied();
                }
                if (requestCode == 5) {
                    GeolocationStreamHelper geolocationStreamHelper = activity.geolocationHelper;
                    GeolocationStreamHelper.SubscribeGeolocationParam param = geolocationStreamHelper.pendingParam;
                    if (param != null) {
                        // pendingParam is cleared before sendError, so a later denial finds
                        // nothing pending. The callback then gets error code 1 with
                        // "PERMISSION_DENIED".
                        geolocationStreamHelper.pendingParam = null;
                        geolocationStreamHelper.sendError(1, param.getCallbackFunction(), "PERMISSION_DENIED");
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }
}
