/*
 * Stand-in for Google Play services' auth (a sign-in service this program can't have): OAuth
 * tokens for the device's Google account. A token is "google-token:" and the account; the
 * server stand-in reads the account back from it.
 */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

public class GoogleAuthUtil {

    public static final String TOKEN_PREFIX = "google-token:";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || !accountName.equals(GoogleApiClient.getDeviceAccount())) {
            throw new GoogleAuthException("BadUsername: " + accountName);
        }
        if (scope == null || !scope.startsWith("oauth2:")) {
            throw new GoogleAuthException("BadScope: " + scope);
        }
        return TOKEN_PREFIX + accountName;
    }
}
