/*
 * Stand-in for Google Play services' auth (a sign-in service this program can't have).
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
