/*
 * Stand-in for Google Play services' auth (a sign-in service this program can't have): an error
 * the user can resolve, such as a consent not yet given.
 */
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {

    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
