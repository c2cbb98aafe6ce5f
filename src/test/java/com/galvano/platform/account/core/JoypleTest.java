/*
 * Tests the Joyple session lifecycle against the shared server, using SdkTest's callback, its
 * recorded states list, its last error and awaitState. login with true and an AuthType signs in
 * afresh, while login with false signs in again from the tokens saved in preferences. Between
 * steps a test clears states, so each wait and assertion sees only the states from the next step.
 * The tests cover the secret check in initialize, guest and Joyple ID sign-in and join, token
 * reissue, a stale token, logout and the three withdraw forms.
 */
package com.galvano.platform.account.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.galvano.platform.Galvano;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.LogLevel;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;
import com.galvano.testing.SdkTest;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class JoypleTest extends SdkTest {

    @Test
    public void initializeTakesGalvanosSecret() {
        // SdkTest configured the secret "client-secret" before this test.
        assertEquals("client-secret", joyple.getClientSecret());

        // With an empty secret configured, initialize must throw JoypleRuntimeException; if it
        // returns instead, the test fails.
        Galvano.configureWithGlobalGameInfo(app, "", 7, GameInfoManager.Market.GOOGLE, LogLevel.DEBUG);
        try {
            joyple.initialize(app);
            fail("an empty secret was taken");
        } catch (JoypleRuntimeException expected) {
        }
    }

    @Test
    public void guestSignInOpensAndSavesTheSession() throws Exception {
        joyple.login(activity, callback, true, AuthType.GUEST, null, null);
        awaitState(JoypleSession.State.OPEN);

        // hasToken checks the tokens held in memory, hasPreferencesToken the saved copies; a
        // sign-in sets both.
        assertTrue(joyple.hasToken());
        assertTrue(joyple.hasPreferencesToken());
        assertTrue(JoypleSession.getActiveSession().isOpened());
        assertEquals("GUEST", JoypleSharedPreferenceManager.getLoginType(app));
    }

    @Test
    public void noGuiLoginWithNoTypeShowsTheLoginView() throws Exception {
        // Clears the private preset type by reflection, so the three-argument login has no type to
        // use and opens the login screen.
        Field noGUIAuthType = Joyple.class.getDeclaredField("noGUIAuthType");
        noGUIAuthType.setAccessible(true);
        noGUIAuthType.set(joyple, null);
        joyple.login(activity, callback, true);
        // Lets delayed posts run before reading the started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("com.galvano.platform.account.ui.JoypleLoginActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void joypleIdSignInAndJoin() throws Exception {
        joyple.join(activity, callback, "kim@example.com", "secret12");
        awaitState(JoypleSession.State.OPEN);
        joyple.logout();
        // Cleared so the next awaitState and later checks see only the next login's states.
        states.clear();

        joyple.login(activity, callback, true, AuthType.JOYPLE, "kim@example.com", "secret12");
        awaitState(JoypleSession.State.OPEN);
        assertEquals("JOYPLE", JoypleSharedPreferenceManager.getLoginType(app));
        joyple.logout();
        states.clear();

        // A wrong password fails with -102 and leaves no token in memory.
        joyple.login(activity, callback, true, AuthType.JOYPLE, "kim@example.com", "wrong");
        awaitState(JoypleSession.State.ACCESS_FAILED);
        assertEquals(-102, error.getAPIError().getErrorCode());
        assertFalse(joyple.hasToken());
        states.clear();

        // Joining with an email already in use fails with -103, recording ACCESS_FAILED as the
        // only state.
        joyple.join(activity, callback, "kim@example.com", "other12");
        awaitState(JoypleSession.State.ACCESS_FAILED);
        assertEquals(-103, error.getAPIError().getErrorCode());
        assertEquals(Arrays.asList(JoypleSession.State.ACCESS_FAILED), states);
    }

    @Test
    public void relaunchReissuesTheTokens() throws Exception {
        signInAsGuest();
        String oldAccessToken = joyple.getAccessToken();
        final boolean[] reissued = {false};
        // The reissue is reported through a local broadcast with SESSION_REISSUED_ACTION, which
        // flips the flag the wait watches.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reissued[0] = true;
            }
        }, new IntentFilter(JoypleSession.SESSION_REISSUED_ACTION));

        // false signs in again from the saved tokens and gets new ones.
        joyple.login(activity, callback, false);
        await(() -> reissued[0]);

        assertNotEquals(oldAccessToken, joyple.getAccessToken());
        assertEquals(joyple.getAccessToken(), JoypleSharedPreferenceManager.getAccessToken(app));
        // A guest reissue is sent with login_type 5; the Google and Facebook tests expect 8 and 7.
        assertEquals("5", server.lastParams("/account/auth/token").get("login_type"));
        assertEquals("GUEST", JoypleSharedPreferenceManager.getLoginType(app));
    }

    @Test
    public void refreshWithAStaleTokenReachesTheExternalCallback() throws Exception {
        signInAsGuest();
        // Overwrites the saved tokens with ones the server does not know, so the refresh fails
        // with -104 and the saved tokens are cleared.
        JoypleSharedPreferenceManager.setTokens(app, "stale", "stale");

        joyple.login(activity, callback, false);
        awaitState(JoypleSession.State.ACCESS_FAILED);
        assertEquals(-104, error.getAPIError().getErrorCode());
        assertFalse(joyple.hasPreferencesToken());
    }

    @Test
    public void logoutClosesTheSession() throws Exception {
        signInAsGuest();
        joyple.logout();
        // Checked without waiting, so logout closes the session before it returns.
        assertEquals(Arrays.asList(JoypleSession.State.CLOSED), states);
        assertFalse(joyple.hasToken());
        assertFalse(joyple.hasPreferencesToken());

        signInAsGuest();
        final int[] closed = {0};
        joyple.logout(new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, com.galvano.platform.account.exception.JoypleException e) {
                closed[0]++;
            }
        });
        // The callback form also runs its callback once before returning.
        assertEquals(1, closed[0]);
        assertEquals(Arrays.asList(JoypleSession.State.CLOSED), states);
        assertFalse(JoypleSession.getActiveSession().isOpened());
    }

    @Test
    public void withdrawRemovesTheUser() throws Exception {
        signInAsGuest();
        String refreshToken = joyple.getRefreshToken();
        // Withdraw is asynchronous and reports WITHDRAW, then CLOSED.
        joyple.withdraw();
        awaitState(JoypleSession.State.CLOSED);
        assertEquals(Arrays.asList(JoypleSession.State.WITHDRAW, JoypleSession.State.CLOSED), states);
        assertFalse(joyple.hasPreferencesToken());

        // the withdrawn user's tokens no longer open a session
        JoypleSharedPreferenceManager.setTokens(app, "any", refreshToken);
        states.clear();
        joyple.login(activity, callback, false);
        awaitState(JoypleSession.State.ACCESS_FAILED);
        assertEquals(-104, error.getAPIError().getErrorCode());

        signInAsGuest();
        final StringBuilder seen = new StringBuilder();
        // The callback sees both states in order, each followed by a space.
        joyple.withdraw(new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, com.galvano.platform.account.exception.JoypleException e) {
                seen.append(state).append(' ');
            }
        });
        awaitState(JoypleSession.State.CLOSED);
        assertEquals("WITHDRAW CLOSED ", seen.toString());

        signInAsGuest();
        final JSONObject[] answer = new JSONObject[1];
        // onError does nothing, so on failure the wait below does not end on its own.
        joyple.withdraw(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject json, Response response) {
                answer[0] = json;
            }

            @Override
            public void onError(Response response) {
            }
        });
        await(() -> answer[0] != null);
        assertEquals(Arrays.asList(JoypleSession.State.WITHDRAW, JoypleSession.State.CLOSED), states);
    }
}
