/*
 * Stand-in for Google+ sign-in of Google Play services (a sign-in service this program can't
 * have): the API and the account of a connected client.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {

    public static final Api API = new Api("Plus.API");

    public static final Account AccountApi = new Account();

    public static final class Account {

        /** The name of the account the client is connected with, or null. */
        public String getAccountName(GoogleApiClient client) {
            return client.getAccount();
        }

        /** Forgets the account the client chose; the next connection asks again. */
        public void clearDefaultAccount(GoogleApiClient client) {
            // Unlike Play services, this also disconnects the client.
            client.disconnect();
        }
    }
}
