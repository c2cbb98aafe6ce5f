/*
 * Stand-in for Google Play services (a sign-in service this program can't have): the result of
 * a GoogleApiClient connection, with the members that the program calls.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;

    private final Intent resolution;

    public ConnectionResult(int errorCode, Intent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Starts the screen that resolves the failure (adding an account); its result comes back to
     * the activity's onActivityResult with the request code.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
        }
        activity.startActivityForResult(resolution, requestCode);
    }
}
