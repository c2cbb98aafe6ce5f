/*
 * A singleton that carries out LOGIN, LOGOUT and WITHDRAW from Unity on the UI thread. Logins
 * report through one shared session callback, which builds a JSON object and sends it to Unity's
 * session-event method.
 */
package com.galvano.animal;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.internal.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the session's events: LOGIN (with the login screen), LOGOUT and WITHDRAW. Every state
 * of the session reaches Unity's OnSessionEvent, with the error's code and type on a failure.
 */
public class AuthorizationPlugin extends JoypleCallback implements UnityMessageReceiver {
    public static AuthorizationPlugin getInstance() {
        return AuthorizationPluginHolder.instance;
    }

    /**
     * This one instance is passed to every login, so each login's state changes reach Unity the
     * same way.
     */
    private final JoypleSession.JoypleStatusCallback sessionCallback = new JoypleSession.JoypleStatusCallback() {
        @Override
        public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
            JSONObject json = new JSONObject();
            try {
                // The payload holds the state name, plus the API error's code and type when an
                // exception is given.
                json.put(SESSION_KEY, state.name());
                if (exception != null) {
                    json.put(API_RESPONSE_ERROR_CODE_KEY, exception.getAPIError().getErrorCode());
                    json.put(API_RESPONSE_ERROR_TYPE, exception.getAPIError().getErrorType());
                }
            } catch (JSONException e) {
                // If a put fails, the object built so far is still sent below.
                Logger.d("UnityJSONException = %s", e.getMessage());
            }
            sendMessage(API_SESSION_EVENT_METHOD, json.toString());
        }
    };

    @Override
    public void receiveUnityMessage(final JoypleEvent event, JSONObject jsonObject) {
        // Each of the three Joyple calls runs on the UI thread, and any other event does nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.equals(JoypleEvent.LOGIN)) {
                    Joyple.getInstance().login(getActivity(), sessionCallback, false);
                } else if (event.equals(JoypleEvent.LOGOUT)) {
                    Joyple.getInstance().logout();
                } else if (event.equals(JoypleEvent.WITHDRAW)) {
                    Joyple.getInstance().withdraw();
                }
            }
        });
    }

    private static final class AuthorizationPluginHolder {
        public static final AuthorizationPlugin instance = new AuthorizationPlugin();
    }
}
