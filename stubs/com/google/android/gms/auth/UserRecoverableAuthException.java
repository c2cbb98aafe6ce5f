/*
 * Stand-in for Google Play services' auth (a sign-in service this program can't have): an error
 * the user can resolve, such as a consent not yet given, with the screen that resolves it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
