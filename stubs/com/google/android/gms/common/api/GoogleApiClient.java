/*
 * Stand-in for Google Play services (a sign-in service this program can't have): a client of the
 * services on this device. The device has a Google account only when a run or a test gives it one
 * (setDeviceAccount); then connecting succeeds, else it fails as on a device with no account,
 * with a resolution that opens the add-account screen. With no network it fails with
 * NETWORK_ERROR, which has no resolution. Results arrive on the main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private static volatile String deviceAccount;

    /** Gives the device a Google account, or none with null. */
    public static void setDeviceAccount(String account) {
        deviceAccount = account;
    }

    /** The device's Google account, or null. */
    public static String getDeviceAccount() {
        return deviceAccount;
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connecting;
    private String account;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.callbacks = builder.callbacks;
        this.failedListeners = builder.failedListeners;
    }

    public boolean isConnected() {
        return account != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** The account this client is connected with, or null. */
    public String getAccount() {
        return account;
    }

    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                String signedIn = deviceAccount;
                NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                boolean online = network != null && network.isConnected();
                if (signedIn != null && online) {
                    account = signedIn;
                    for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
                        callback.onConnected(null);
                    }
                } else {
                    ConnectionResult result = online ? new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            new Intent(Settings.ACTION_ADD_ACCOUNT)) : new ConnectionResult(ConnectionResult.NETWORK_ERROR, null);
                    for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        account = null;
        connecting = false;
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API and scopes are ignored, and build succeeds with no addApi call, whereas Play
         * services throws then.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
