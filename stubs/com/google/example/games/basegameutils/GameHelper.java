/*
 * Replacement for GameHelper, Google's sample helper for Play Games sign-in (not a package): a
 * small helper over the GoogleApiClient stand-in, with the members the program calls. Sign-in
 * connects the client; its result goes to the listener given to setup.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

/**
 * Connects the client directly and hands each connection result to the listener; unlike the sample
 * GameHelper, it never tries to resolve a failed connection, so every sign-in failure goes
 * straight to onSignInFailed.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public interface GameHelperListener {
        void onSignInSucceeded();

        void onSignInFailed();
    }

    public static class SignInFailureReason {
        private final int serviceErrorCode;

        public SignInFailureReason(int serviceErrorCode) {
            this.serviceErrorCode = serviceErrorCode;
        }
    }

    public static final int CLIENT_GAMES = 0x01;
    public static final int CLIENT_APPSTATE = 0x02;
    public static final int CLIENT_PLUS = 0x04;

    private static final String TAG = "GameHelper";

    private final Activity activity;
    private final int requestedClients;
    private boolean debugLog;
    private GoogleApiClient apiClient;
    private GameHelperListener listener;
    private SignInFailureReason signInFailureReason;

    public GameHelper(Activity activity, int clientsToUse) {
        this.activity = activity;
        this.requestedClients = clientsToUse;
    }

    public void enableDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    /** Builds the client of the requested APIs; sign-in results go to the listener. */
    public void setup(GameHelperListener listener) {
        this.listener = listener;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this);
        // CLIENT_APPSTATE adds no API here, unlike the sample helper, which adds the app-state API
        // for it.
        if ((requestedClients & CLIENT_GAMES) != 0) {
            builder.addApi(Games.API);
        }
        if ((requestedClients & CLIENT_PLUS) != 0) {
            builder.addApi(Plus.API);
        }
        apiClient = builder.build();
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public boolean isSignedIn() {
        return apiClient != null && apiClient.isConnected();
    }

    public void beginUserInitiatedSignIn() {
        signInFailureReason = null;
        if (isSignedIn()) {
            listener.onSignInSucceeded();
        } else if (!apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    public void signOut() {
        if (isSignedIn()) {
            Plus.AccountApi.clearDefaultAccount(apiClient);
        }
    }

    public void reconnectClient() {
        apiClient.disconnect();
        apiClient.connect();
    }

    public String getInvitationId() {
        // Always null here; the sample helper returns the invitation id it took from the
        // connection hint.
        return null;
    }

    public boolean hasSignInError() {
        return signInFailureReason != null;
    }

    public SignInFailureReason getSignInError() {
        return signInFailureReason;
    }

    public Dialog makeSimpleDialog(String text) {
        return new AlertDialog.Builder(activity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
    }

    public Dialog makeSimpleDialog(String title, String text) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setNeutralButton(android.R.string.ok, null).create();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (debugLog) {
            Log.d(TAG, "signed in");
        }
        listener.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        signInFailureReason = new SignInFailureReason(result.getErrorCode());
        if (debugLog) {
            Log.d(TAG, "sign-in failed: " + result.getErrorCode());
        }
        listener.onSignInFailed();
    }
}
