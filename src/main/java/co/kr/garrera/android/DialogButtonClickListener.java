/*
 * One listener class serves two dialog buttons, chosen by mode. Mode 0 asks for READ_CONTACTS with
 * request code 4. Mode 1 cancels the dialog and reports the denial to the activity's contacts
 * responder.
 */
package co.kr.garrera.android;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

/**
 * Serves the contacts dialog's two buttons; host must be a MainActivity, or the cast throws
 * ClassCastException. Other modes do nothing.
 */
public final class DialogButtonClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object host;

    public DialogButtonClickListener(int mode, Object host) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0: {
                MainActivity mainActivity = (MainActivity) host;
                String[] permissions = {"android.permission.READ_CONTACTS"};
                // The user's answer comes back to the activity's permission-result handling tagged
                // with request code 4.
                ActivityCompat.requestPermissions(mainActivity, permissions, 4);
                return;
            }
            case 1: {
                dialogInterface.cancel();
                MainActivity mainActivity = (MainActivity) host;
                // The activity's own permissionDeniedCode is passed on, so the responder gets that
                // stored value rather than anything derived from the click.
                mainActivity.contactsResponder.onDenied(mainActivity.permissionDeniedCode);
                return;
            }
            default:
                return;
        }
    }
}
