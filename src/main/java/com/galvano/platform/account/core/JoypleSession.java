package com.galvano.platform.account.core;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.internal.ObjectUtils;

/**
 * The Joyple session: its state and tokens, kept in TokenManager and on the device. Its changes
 * are broadcast locally under the SESSION_*_ACTION names.
 */
public class JoypleSession {

    public enum State {
        ACCESS, OPEN, ACCESS_FAILED, JOIN, TOKEN_REISSUED, WITHDRAW, CLOSED
    }

    public interface JoypleStatusCallback {
        public void callback(JoypleSession session, State state, JoypleException exception);
    }

    public static final String SESSION_ACCESS_ACTION = "com.galvano.platform.account.SESSION_ACCESS";
    public static final String SESSION_OPEN_ACTION = "com.galvano.platform.account.SESSION_OPEN";
    public static final String SESSION_REISSUED_ACTION = "com.galvano.platform.account.SESSION_REISSUED";
    public static final String SESSION_CLOSED_ACTION = "com.galvano.platform.account.SESSION_CLOSED";
    public static final String SESSION_FAILED_ACTION = "com.galvano.platform.account.SESSION_FAILED";

    /**
     * One session per process; getActiveSession always returns this object.
     */
    private static final JoypleSession activeSession = new JoypleSession();

    /**
     * Volatile, so a state set on a network thread is seen by the others. The session starts
     * CLOSED.
     */
    private volatile State state = State.CLOSED;

    private JoypleSession() {
    }

    public static JoypleSession getActiveSession() {
        return activeSession;
    }

    public static State getState() {
        return activeSession.state;
    }

    /**
     * Only this package changes the state.
     */
    static void setState(State state) {
        activeSession.state = state;
    }

    public boolean isOpened() {
        // Both are needed: an OPEN or TOKEN_REISSUED state, and a non-empty access token.
        return (state == State.OPEN || state == State.TOKEN_REISSUED) && TokenManager.getInstance().hasToken();
    }

    /**
     * Takes the tokens of an authorization, or saved ones: they are kept and saved, and the
     * session is open when both are there.
     */
    public static synchronized void restoreSessionByTokenInfo(String accessToken, String refreshToken) {
        // The tokens are kept and saved even when one is empty or null. Then the state is left as
        // it was: it becomes OPEN only with both present, and is never set to CLOSED here.
        TokenManager.getInstance().setTokens(accessToken, refreshToken);
        JoypleSharedPreferenceManager.setTokens(Joyple.getContext(), accessToken, refreshToken);
        if (!ObjectUtils.isEmpty(accessToken) && !ObjectUtils.isEmpty(refreshToken)) {
            setState(State.OPEN);
        }
    }

    public static void notifySessionChanged(String action) {
        // A local broadcast reaches only receivers in this app.
        LocalBroadcastManager.getInstance(Joyple.getContext()).sendBroadcast(new Intent(action));
    }

    /**
     * Closes the session: the tokens are cleared, here and on the device.
     */
    public static synchronized void expires() {
        // Memory, then the device, then the state, then the broadcast, so CLOSED receivers find
        // the tokens gone.
        TokenManager.getInstance().setTokens(null, null);
        JoypleSharedPreferenceManager.setTokens(Joyple.getContext(), null, null);
        setState(State.CLOSED);
        notifySessionChanged(SESSION_CLOSED_ACTION);
    }
}
