package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Authorizes a Joyple account for one login type. Facebook, Google and Google Play have their own
 * clients; this class is the client of the other types, which sign in with the account info
 * alone. NAVER and TWITTER have no client in this program: their logins are not supported.
 */
public class AuthClient {

    /**
     * The result of linking a third-party account to the signed-in user (service type 2).
     */
    public interface ThirdConnectServiceCallback {
        public void success(JSONObject response);

        public void failed(int errorCode, String errorType);
    }

    /**
     * One client per type that has no client of its own, made on first request and kept for the
     * life of the process. Access goes through a lock on this map.
     */
    private static final Map<AuthType, AuthClient> clients = new EnumMap<AuthType, AuthClient>(AuthType.class);

    protected Context context;

    protected Joyple joyple = Joyple.getInstance();

    protected JoypleSession.JoypleStatusCallback joypleStatusCallback;

    protected ThirdConnectServiceCallback callback;

    private final AuthType authType;

    /**
     * The type stays null here, so getAuthType() gives null unless a subclass overrides it.
     */
    AuthClient() {
        this(null);
    }

    private AuthClient(AuthType authType) {
        this.authType = authType;
    }

    /**
     * The client of a login type.
     */
    public static AuthClient getInstance(int loginType) {
        // An unknown code throws IllegalArgumentException before any client is made. Facebook,
        // Google and Google Play come from their own getInstance and never enter the map.
        AuthType type = AuthType.valueOf(loginType);
        switch (type) {
        case FACEBOOK:
            return AuthClientFacebook.getInstance();
        case GOOGLE:
            return AuthClientGoogle.getInstance();
        case GOOGLE_PLAY:
            return AuthClientGPlayGuest.getInstance();
        default:
            // The lock makes two threads asking for the same type get the one client.
            synchronized (clients) {
                AuthClient client = clients.get(type);
                if (client == null) {
                    client = new AuthClient(type);
                    clients.put(type, client);
                }
                return client;
            }
        }
    }

    /**
     * Ends the third-party session of a login type; the Joyple session stays.
     */
    public static void do3rdPartyExpires(int loginType) {
        getInstance(loginType).expires();
    }

    public void setConnectServiceCallback(ThirdConnectServiceCallback callback) {
        this.callback = callback;
    }

    public void setStatusCallback(JoypleSession.JoypleStatusCallback statusCallback) {
        this.joypleStatusCallback = statusCallback;
    }

    /**
     * Both checks throw before any request is sent. The context is kept on this shared client, so
     * the last authorization's context wins.
     */
    void authorize(Context context, Map<String, Object> accountInfo, final TokenManager.TokenListener tokenListener) {
        if (accountInfo == null) {
            throw new JoypleRuntimeException("Unable authorize: user account info is NULL.");
        }

        if (tokenListener == null) {
            throw new JoypleRuntimeException("Unable authorize: tokenListener is NULL.");
        }

        this.context = context;

        // On an answer the tokens go to doTokenRestore; on an error, to handleException.
        Request request = JoypleAPI.getAuthorizationRequest(GalvanoAccounts.AUTHENTICATION_URI, accountInfo,
                new ObjectCallback<JoypleToken>() {
                    @Override
                    public void onComplete(JoypleToken tokens, Response response) {
                        doTokenRestore(tokens, tokenListener);
                    }

                    @Override
                    public void onError(Response response) {
                        handleException(response);
                    }
                });
        JoypleAPI.requestAPI(request);
    }

    /**
     * Logs out: the session and the third-party session end, and the callback sees CLOSED.
     */
    public void disconnect(JoypleSession.JoypleStatusCallback statusCallback) {
        // The session ends first, so the callback already sees a closed session.
        doExpiresSession();
        statusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.CLOSED, null);
    }

    /**
     * Withdraws the user on the server; the callback sees WITHDRAW, then CLOSED once the session
     * ended, or the server's error.
     */
    public void withdraw(final JoypleSession.JoypleStatusCallback statusCallback) {
        JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.WITHDRAW_URI);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject json, Response response) {
                // WITHDRAW is reported while the tokens are still there, then they are cleared and
                // CLOSED follows.
                statusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.WITHDRAW, null);
                doExpiresSession();
                statusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.CLOSED, null);
            }

            @Override
            public void onError(Response response) {
                // On error the session is left as it was, and the callback gets its current state.
                statusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.getState(),
                        new JoypleException(response.getAPIError()));
            }
        });
    }

    public void thirdPartyLogin(Activity activity, int serviceType, JoypleSession.JoypleStatusCallback statusCallback) {
        // Every type without its own client ends here.
        throw new JoypleRuntimeException(getAuthType() + " login is not supported.");
    }

    public boolean isLogin() {
        return false;
    }

    /**
     * Ends the third-party session; the types without one have nothing to end.
     */
    public void expires() {
    }

    String getToken() {
        return null;
    }

    public void onCreate(Activity activity, Bundle savedInstanceState, JoypleSession.JoypleStatusCallback statusCallback) {
        this.joypleStatusCallback = statusCallback;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    AuthType getAuthType() {
        return authType;
    }

    /**
     * Saves the login type, but for the status types, and tells the callback the session's state.
     */
    void notifySessionStatus() {
        // The status types never replace the login type given to joyple.
        if (getAuthType() != AuthType.REFRESH_TOKEN && getAuthType() != AuthType.RETRY_API) {
            joyple.setAuthType(getAuthType());
        }
        // A status callback must be set through setStatusCallback or onCreate before an
        // authorization ends, or this throws NullPointerException.
        joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.getState(), null);
    }

    /**
     * Tells the callback of a failed authorization, with the server's error. A session whose
     * tokens the server no longer takes (REFRESH_TOKEN, RETRY_API) ends first.
     */
    synchronized void handleException(Response response) {
        Logger.d("[AuthClient]%s authorization failed: %s", getAuthType(), response.getAPIError());
        // For the status types the tokens are cleared first. expires() also broadcasts CLOSED
        // before the FAILED broadcast below.
        if (getAuthType() == AuthType.REFRESH_TOKEN || getAuthType() == AuthType.RETRY_API) {
            JoypleSession.expires();
        }
        JoypleSession.notifySessionChanged(JoypleSession.SESSION_FAILED_ACTION);
        joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED,
                new JoypleException(response.getAPIError()));
    }

    void doExpiresSession() {
        JoypleSession.expires();
    }

    /**
     * Hands the authorization's tokens to the listener, which opens the session; a REFRESH_TOKEN
     * authorization reissues them.
     */
    void doTokenRestore(JoypleToken tokens, TokenManager.TokenListener tokenListener) {
        // The listener gets the tokens before any state change. A missing token arrives as an
        // empty string.
        tokenListener.onToken(tokens.getAccessToken(), tokens.getRefreshToken());
        // A reissue only sets the state, with no broadcast; other types broadcast OPEN.
        if (getAuthType() == AuthType.REFRESH_TOKEN) {
            JoypleSession.setState(JoypleSession.State.TOKEN_REISSUED);
        } else {
            JoypleSession.notifySessionChanged(JoypleSession.SESSION_OPEN_ACTION);
        }
        notifySessionStatus();
    }
}
