/*
 * Stand-in for Google Play services' auth (a sign-in service this program can't have): OAuth
 * tokens for the device's Google account. A token is "google-token:" and the account; the
 * server stand-in reads the account back from it. While the account has yet to consent to the
 * program's scopes (setConsentNeeded), a token needs the consent screen first.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

public class GoogleAuthUtil {

    public static final String TOKEN_PREFIX = "google-token:";

    public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";

    private static volatile boolean consentNeeded;

    /**
     * Whether the device's account has yet to consent; the consent screen (ACTION_CONSENT) asks
     * it, and a run or a test that plays the user there gives the consent.
     */
    public static void setConsentNeeded(boolean needed) {
        consentNeeded = needed;
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // This stub accepts calls on the main thread, whereas Play services' getToken throws
        // IllegalStateException there.
        if (accountName == null || !accountName.equals(GoogleApiClient.getDeviceAccount())) {
            throw new GoogleAuthException("BadUsername: " + accountName);
        }
        if (scope == null || !scope.startsWith("oauth2:")) {
            throw new GoogleAuthException("BadScope: " + scope);
        }
        if (consentNeeded) {
            throw new UserRecoverableAuthException("NeedPermission", new Intent(ACTION_CONSENT));
        }
        return TOKEN_PREFIX + accountName;
    }
}
