package com.galvano.platform.account.ui.service;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.SessionState;
import com.galvano.platform.account.internal.Logger;

/**
 * The Facebook login behind the social services: it opens the Facebook session and hands its
 * token to {@link #receivedFacebookToken}.
 */
public class FBServiceProvider {

    /**
     * Protected, so only subclasses and this package build it.
     */
    protected FBServiceProvider() {
    }

    private final Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // A failure is only logged; no token is handed on.
            if (exception != null) {
                Logger.e(exception, "[FBServiceProvider]Facebook login failed: %s", exception.getMessage());
            } else if (state == SessionState.OPENED) {
                receivedFacebookToken(session.getAccessToken());
            }
        }
    };

    /**
     * Opens the Facebook session: from its cached token, or through its login screen.
     */
    public void facebookLogin(Activity activity) {
        // true lets the Facebook login screen appear when no cached token can open the session.
        Session.openActiveSession(activity, true, sessionCallback);
    }

    /**
     * Only logs here; a subclass overrides it to use the token.
     */
    protected void receivedFacebookToken(String facebookToken) {
        Logger.d("[FBServiceProvider]Facebook token received");
    }
}
